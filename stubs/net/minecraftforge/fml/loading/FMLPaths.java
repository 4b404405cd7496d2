// Stand-in for Forge 47's FMLPaths: the game folder (system property game.dir, else the working directory) and its config folder.
package net.minecraftforge.fml.loading;

import java.nio.file.Path;

public enum FMLPaths {
    GAMEDIR, CONFIGDIR;

    public Path get() {
        Path game = Path.of(System.getProperty("game.dir", "")).toAbsolutePath();
        return this == GAMEDIR ? game : game.resolve("config");
    }
}
