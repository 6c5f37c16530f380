// Stand-in for the host: starts the game stand-in, loads the mod through a loader, runs the client
// thread at 20 ticks a second, and feeds it the launcher's input lines.
package day.alacraft.stubs;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.platform.Window;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Queue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicLong;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;

public final class Game {

    public final Minecraft minecraft;
    private final Loaders loader;
    private final Queue<Runnable> inputs = new ConcurrentLinkedQueue<>();
    private final AtomicLong ticks = new AtomicLong();
    private final Thread clientThread;
    private volatile boolean running = true;
    private double mouseX;
    private double mouseY;

    private Game(Path gameDir, NativeImage view, String loaderName) throws Exception {
        Language.load("minecraft");
        minecraft = new Minecraft(gameDir.toAbsolutePath().toFile(), view);
        loader = Loaders.load(loaderName);
        clientThread = new Thread(this::run, "Render thread");
    }

    /** Starts the game with the mod under {@code loaderName}; the game view is {@code world}, or a drawn scene. */
    public static Game start(String loaderName, Path gameDir, Path world) throws Exception {
        Files.createDirectories(gameDir);
        // This view is drawn once and never changes, while the game redraws its main render target
        // every frame.
        BufferedImage view = new BufferedImage(Window.WIDTH, Window.HEIGHT, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = view.createGraphics();
        if (world != null) {
            g.drawImage(ImageIO.read(world.toFile()), 0, 0, Window.WIDTH, Window.HEIGHT, null);
        } else {
            g.setPaint(new GradientPaint(0, 0, new Color(0x4A7BD0), 0, 460, new Color(0xA9C8F0)));
            g.fillRect(0, 0, Window.WIDTH, 460);
            g.setColor(new Color(0xFFE766));
            g.fillRect(980, 80, 90, 90);
            g.setColor(new Color(0x5D9B3A));
            g.fillRect(0, 460, Window.WIDTH, 40);
            g.setColor(new Color(0x7A5230));
            g.fillRect(0, 500, Window.WIDTH, 220);
            g.setColor(new Color(0x6B4226));
            g.fillRect(300, 300, 40, 160);
            g.setColor(new Color(0x2F7D32));
            g.fillRect(240, 220, 160, 110);
        }
        g.dispose();
        Game game = new Game(gameDir, NativeImage.of(view), loaderName);
        game.clientThread.start();
        game.onClientThread(() -> game.loader.started(game.minecraft));
        return game;
    }

    private void run() {
        while (running) {
            long start = System.nanoTime();
            try {
                for (Runnable input; (input = inputs.poll()) != null; ) {
                    input.run();
                }
                minecraft.runTasks();
                loader.tick(minecraft);
                minecraft.gui.toastManager().update(System.currentTimeMillis());
            } catch (RuntimeException e) {
                e.printStackTrace(System.out);
            }
            ticks.incrementAndGet();
            long left = 50_000_000L - (System.nanoTime() - start);
            if (left > 0) {
                try {
                    Thread.sleep(left / 1_000_000L, (int) (left % 1_000_000L));
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }

    /** Runs {@code work} on the client thread at the start of the next tick and waits for it. */
    private void onClientThread(Runnable work) {
        CompletableFuture<Void> done = new CompletableFuture<>();
        inputs.add(() -> {
            try {
                work.run();
                done.complete(null);
            } catch (RuntimeException e) {
                done.completeExceptionally(e);
            }
        });
        done.join();
    }

    public void waitTicks(long count) throws InterruptedException {
        long until = ticks.get() + count;
        while (ticks.get() < until) {
            Thread.sleep(5);
        }
    }

    /** One launcher input line (see README). */
    public void input(String line) {
        String[] words = line.strip().split("\\s+");
        onClientThread(() -> {
            Screen screen = minecraft.gui.screen();
            switch (words[0]) {
                case "key" -> {
                    int code = Integer.parseInt(words[1]);
                    int modifiers = (line.contains(" ctrl") ? KeyEvent.CONTROL : 0) | (line.contains(" shift") ? KeyEvent.SHIFT : 0);
                    if (screen != null) {
                        screen.keyPressed(new KeyEvent(code, 0, modifiers));
                    } else {
                        minecraft.options.keyMappings.forEach(mapping -> mapping.press(code));
                    }
                }
                case "click", "drag", "release" -> {
                    double x = Double.parseDouble(words[1]);
                    double y = Double.parseDouble(words[2]);
                    int button = words.length > 3 && words[3].matches("\\d+") ? Integer.parseInt(words[3]) : 0;
                    MouseButtonEvent event = new MouseButtonEvent(x, y, button, line.contains(" shift") ? KeyEvent.SHIFT : 0);
                    if (screen != null) {
                        switch (words[0]) {
                            case "click" -> screen.mouseClicked(event, false);
                            case "drag" -> screen.mouseDragged(event, x - mouseX, y - mouseY);
                            default -> screen.mouseReleased(event);
                        }
                    }
                    mouseX = x;
                    mouseY = y;
                }
                case "screenshot" -> Screenshot.grab(minecraft.gameDirectory, minecraft.gameRenderer.mainRenderTarget(),
                        message -> minecraft.execute(() -> minecraft.gui.hud.getChat().addClientSystemMessage(message)));
                case "frame" -> {
                    try {
                        ImageIO.write(minecraft.frame(System.currentTimeMillis()), "png", Path.of(words[1]).toFile());
                    } catch (IOException e) {
                        throw new IllegalStateException("Could not write " + words[1], e);
                    }
                }
                default -> {
                    if (!line.startsWith("/")) {
                        throw new IllegalArgumentException("Unknown input: " + line);
                    }
                    try {
                        loader.command(line.strip().substring(1));
                    } catch (CommandSyntaxException e) {
                        minecraft.gui.hud.getChat().addClientSystemMessage(Component.literal(e.getMessage()));
                    }
                }
            }
        });
    }

    /** Closes the game: the loader's stopping event, then the client thread ends. */
    public void stop() throws InterruptedException {
        onClientThread(() -> loader.stopping(minecraft));
        running = false;
        clientThread.join();
    }
}
