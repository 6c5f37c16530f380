/*
 * Hooks the head of Screenshot.grab and swaps its message-consumer argument for the one
 * ScreenshotHook.decorate returns. Any message grab sends therefore goes through the mod's
 * wrapper.
 */
package day.alacraft.alascreen.mixin;

import day.alacraft.alascreen.mc.ScreenshotHook;

import java.util.function.Consumer;

import net.minecraft.client.Screenshot;
import net.minecraft.network.chat.Component;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

/** Hands the game's screenshot message to {@link ScreenshotHook}, which adds the Share button. */
@Mixin(Screenshot.class)
public abstract class ScreenshotMixin {

    /**
     * argsOnly limits the match to the method's parameters. Consumer is the only parameter of that
     * type in the descriptor (File, RenderTarget, Consumer), so no index is needed.
     */
    @ModifyVariable(
            method = "grab(Ljava/io/File;Lcom/mojang/blaze3d/pipeline/RenderTarget;Ljava/util/function/Consumer;)V",
            at = @At("HEAD"), argsOnly = true)
    private static Consumer<Component> alascreen$decorate(Consumer<Component> messageConsumer) {
        return ScreenshotHook.decorate(messageConsumer);
    }
}
