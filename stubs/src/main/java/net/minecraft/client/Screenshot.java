// Stand-in for the game's screenshots: reads the render target, and the screenshot key's save with its chat message.
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.NativeImage;

import day.alacraft.stubs.MixinRuntime;

import java.io.File;
import java.io.IOException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;

public final class Screenshot {

    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd_HH.mm.ss");

    private Screenshot() {
    }

    /** Hands a copy of the target's pixels, opaque, to {@code consumer}. */
    public static void takeScreenshot(RenderTarget target, Consumer<NativeImage> consumer) {
        NativeImage view = target.view();
        NativeImage copy = new NativeImage(view.getWidth(), view.getHeight(), false);
        copy.copyFrom(view);
        for (int y = 0; y < copy.getHeight(); y++) {
            for (int x = 0; x < copy.getWidth(); x++) {
                copy.setPixel(x, y, copy.getPixel(x, y) | 0xFF000000);
            }
        }
        consumer.accept(copy);
    }

    /** The screenshot key: saves screenshots/DATE.png off the render thread, then reports it. */
    public static void grab(File gameDirectory, RenderTarget target, Consumer<Component> messageConsumer) {
        // In the game, mixins are woven into this method's bytecode. Here, the HEAD handlers on
        // its message consumer run only through this explicit call.
        Consumer<Component> consumer = MixinRuntime.atHead(Screenshot.class, "grab", Consumer.class, messageConsumer);
        File directory = new File(gameDirectory, "screenshots");
        // Each shot gets a new writer thread, while the game hands the save to its shared I/O
        // worker pool.
        takeScreenshot(target, image -> new Thread(() -> {
            try (image) {
                directory.mkdirs();
                String stamp = LocalDateTime.now().format(STAMP);
                File file = new File(directory, stamp + ".png");
                for (int n = 1; file.exists(); n++) {
                    file = new File(directory, stamp + "_" + n + ".png");
                }
                image.writeToFile(file.toPath());
                File saved = file.getAbsoluteFile();
                Component name = Component.literal(file.getName()).withStyle(ChatFormatting.UNDERLINE)
                        .withStyle(style -> style.withClickEvent(new ClickEvent.OpenFile(saved)));
                consumer.accept(Component.translatable("screenshot.success", name));
            } catch (IOException e) {
                consumer.accept(Component.translatable("screenshot.failure", e.getMessage()));
            }
        }, "Screenshot writer").start());
    }
}
