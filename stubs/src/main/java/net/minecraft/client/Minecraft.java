// Stand-in for the game client: its parts, the client thread's task queue, and the picture on screen.
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.platform.Window;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.texture.TextureManager;

public class Minecraft {

    private static volatile Minecraft instance;

    public final File gameDirectory;
    public final Options options = new Options();
    public final KeyboardHandler keyboardHandler = new KeyboardHandler();
    public final Font font = new Font();
    public final GameRenderer gameRenderer;
    public final Gui gui;
    /** The loaded world; null on the title screen. */
    public Object level = new Object();
    private final Window window = new Window();
    private final TextureManager textureManager = new TextureManager();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();

    public Minecraft(File gameDirectory, NativeImage view) {
        this.gameDirectory = gameDirectory;
        this.gameRenderer = new GameRenderer(new RenderTarget(view));
        this.gui = new Gui(this);
        instance = this;
    }

    public static Minecraft getInstance() {
        return instance;
    }

    /** Queues work for the client thread. */
    public void execute(Runnable task) {
        tasks.add(task);
    }

    /** Runs the queued work; called on the client thread. */
    public void runTasks() {
        for (Runnable task; (task = tasks.poll()) != null; ) {
            task.run();
        }
    }

    public void setScreenAndShow(Screen screen) {
        gui.setScreen(screen);
    }

    public TextureManager getTextureManager() {
        return textureManager;
    }

    public Window getWindow() {
        return window;
    }

    /** What the window shows now: the game view, the open screen over it, and the toasts. */
    public BufferedImage frame(long nowMs) {
        BufferedImage frame = gameRenderer.mainRenderTarget().view().toBufferedImage();
        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor(frame, window.getGuiScale());
        int width = window.getGuiScaledWidth();
        Screen screen = gui.screen();
        if (screen != null) {
            graphics.fill(0, 0, width, window.getGuiScaledHeight(), 0xC0101010);
            screen.extractRenderState(graphics, 0, 0, 0f);
        }
        gui.toastManager().render(graphics, font, width, nowMs);
        return frame;
    }
}
