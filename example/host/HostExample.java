// The host example's start: java host.HostExample <game folder> <world file>, typed lines on standard input.
// Each start of the game runs in a class loader of its own, as a new game process would: "restart" stops the
// server and starts the mod and server anew in the same game folder, which reads back what was saved there.
package host;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.function.Consumer;

public final class HostExample implements AutoCloseable {
    private final Path gameDir;
    private final Path world;
    private final PrintStream out;
    private Object game;

    public HostExample(Path gameDir, Path world, PrintStream out) {
        this.gameDir = gameDir;
        this.world = world;
        this.out = out;
        game = start();
    }

    public static void main(String[] args) throws Exception {
        // The mod's log lines go to standard output beside the chat lines.
        System.setProperty("log4j2.loggerContextFactory", "org.apache.logging.log4j.simple.SimpleLoggerContextFactory");
        System.setProperty("org.apache.logging.log4j.simplelog.level", "INFO");
        System.setProperty("org.apache.logging.log4j.simplelog.logFile", "system.out");
        System.setProperty("java.awt.headless", "true");
        try (HostExample host = new HostExample(Path.of(args[0]), Path.of(args[1]), System.out);
             BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
            for (String line; (line = in.readLine()) != null; ) {
                if (!line.isBlank() && !line.startsWith("#")) host.accept(line);
            }
        }
    }

    /** One typed line; "restart" is the only one the game itself does not take. */
    @SuppressWarnings("unchecked")
    public void accept(String line) {
        if (line.trim().equals("restart")) {
            out.println("> restart");
            close();
            game = start();
        } else {
            ((Consumer<String>) game).accept(line);
        }
    }

    /** A new game process: the mod, the stand-ins and the host loaded afresh, the libraries shared. */
    private Object start() {
        URL classes = HostExample.class.getProtectionDomain().getCodeSource().getLocation();
        ClassLoader loader = new URLClassLoader(new URL[]{classes}, HostExample.class.getClassLoader()) {
            @Override
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                synchronized (getClassLoadingLock(name)) {
                    Class<?> c = findLoadedClass(name);
                    if (c == null) {
                        try {
                            c = findClass(name);
                        } catch (ClassNotFoundException notOurs) {
                            return super.loadClass(name, resolve);
                        }
                    }
                    return c;
                }
            }
        };
        try {
            return loader.loadClass("host.Host").getConstructor(Path.class, Path.class, PrintStream.class)
                    .newInstance(gameDir, world, out);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot start the game", e.getCause() == null ? e : e.getCause());
        }
    }

    @Override
    public void close() {
        try {
            ((AutoCloseable) game).close();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
