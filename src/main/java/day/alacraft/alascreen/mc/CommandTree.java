/*
 * Builds the Brigadier tree for /alascreen and routes every branch to one ShareController method.
 * The tree is generic in the source type S because each loader's client dispatcher uses its own.
 * No executor reads the source: each one looks up the client with Minecraft.getInstance() when the
 * command runs, then passes it to the controller together with any typed argument.
 */
package day.alacraft.alascreen.mc;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;

/**
 * The /alascreen command tree. Each loader's client dispatcher has its own source type, so the
 * tree is built for any source and every command works on the client itself.
 */
public final class CommandTree {

    private CommandTree() {
    }

    /**
     * "upload" takes StringArgumentType.string(), so a quoted name with spaces and escaped quotes,
     * such as "my \"best\" shot.png", reaches uploadExisting whole. "copyimage" and "delete" take
     * word(), which stops at a space. "delete <id>" alone only asks. Adding "confirm" deletes,
     * while "cancel" calls cancelDelete without the id.
     */
    public static <S> LiteralArgumentBuilder<S> build(ShareController controller) {
        return LiteralArgumentBuilder.<S>literal("alascreen")
                .executes(run(controller::uploadLatest))
                .then(LiteralArgumentBuilder.<S>literal("upload")
                        .then(RequiredArgumentBuilder.<S, String>argument("file", StringArgumentType.string())
                                .executes(withArgument("file", controller::uploadExisting))))
                .then(LiteralArgumentBuilder.<S>literal("list").executes(run(controller::list)))
                .then(LiteralArgumentBuilder.<S>literal("copyimage")
                        .then(RequiredArgumentBuilder.<S, String>argument("id", StringArgumentType.word())
                                .executes(withArgument("id", controller::copyImage))))
                .then(LiteralArgumentBuilder.<S>literal("delete")
                        .then(RequiredArgumentBuilder.<S, String>argument("id", StringArgumentType.word())
                                .executes(withArgument("id", controller::askDelete))
                                .then(LiteralArgumentBuilder.<S>literal("confirm")
                                        .executes(withArgument("id", controller::delete)))
                                .then(LiteralArgumentBuilder.<S>literal("cancel")
                                        .executes(run(controller::cancelDelete)))))
                .then(LiteralArgumentBuilder.<S>literal("help").executes(run(controller::help)));
    }

    /**
     * Wraps an action that needs no argument. The returned 1 is the success count Brigadier
     * reports for the command.
     */
    private static <S> com.mojang.brigadier.Command<S> run(Consumer<Minecraft> action) {
        return context -> {
            action.accept(Minecraft.getInstance());
            return 1;
        };
    }

    /**
     * Like run, but first reads the named argument from the context as a string. The name must
     * match the one given to argument() in build, or the lookup throws when the command runs.
     */
    private static <S> com.mojang.brigadier.Command<S> withArgument(String name, BiConsumer<Minecraft, String> action) {
        return (CommandContext<S> context) -> {
            action.accept(Minecraft.getInstance(), StringArgumentType.getString(context, name));
            return 1;
        };
    }
}
