// Stand-in for the game's launcher: options --loader fabric|forge|neoforge, --gameDir DIR,
// --world FILE.png; then one input a line from standard input (see README) until quit.
package day.alacraft.stubs;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

public final class Launcher {

    private Launcher() {
    }

    public static void main(String[] args) throws Exception {
        String loader = "fabric";
        // The game's own main defaults --gameDir to the working directory, not run.
        Path gameDir = Path.of("run");
        Path world = null;
        for (int i = 0; i + 1 < args.length; i += 2) {
            switch (args[i]) {
                case "--loader" -> loader = args[i + 1];
                case "--gameDir" -> gameDir = Path.of(args[i + 1]);
                case "--world" -> world = Path.of(args[i + 1]);
                // Unknown options throw here, whereas the game's main ignores unrecognised ones.
                default -> throw new IllegalArgumentException("Unknown option " + args[i]);
            }
        }
        Game game = Game.start(loader, gameDir, world);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null && !line.strip().equals("quit"); ) {
            if (line.isBlank() || line.startsWith("#")) {
                continue;
            }
            try {
                if (line.startsWith("wait ")) {
                    game.waitTicks(Long.parseLong(line.substring(5).strip()));
                } else {
                    game.input(line);
                }
            } catch (RuntimeException e) {
                System.out.println("[launcher] " + e.getMessage());
            }
        }
        game.stop();
        System.exit(0);
    }
}
