// Stand-in for Forge's eventbus Event: the base of every posted event, cancelable.
package net.minecraftforge.eventbus.api;

public class Event {
    private boolean canceled;

    /**
     * Cancels any event; Forge throws unless the event is cancelable.
     */
    public void setCanceled(boolean canceled) { this.canceled = canceled; }

    public boolean isCanceled() { return canceled; }
}
