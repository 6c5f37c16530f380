// Stand-in for the mixin runtime: the game stand-in calls it where a method begins, and it applies
// the loaded mods' @ModifyVariable(at = @At("HEAD"), argsOnly = true) handlers that target that
// method, found through the mixin configs the loaders name.
package day.alacraft.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

public final class MixinRuntime {

    private static final List<String> CONFIGS = new CopyOnWriteArrayList<>();

    private MixinRuntime() {
    }

    /** A mixin config (a resource name) that a loader found in a mod's metadata. */
    public static void addConfig(String resource) {
        CONFIGS.add(resource);
    }

    /** {@code value}, the argument of {@code target.method}, after the handlers that modify it at HEAD. */
    public static <T> T atHead(Class<?> target, String method, Class<?> argumentType, T value) {
        ClassLoader loader = MixinRuntime.class.getClassLoader();
        try {
            for (String config : CONFIGS) {
                JsonObject json;
                try (InputStream in = loader.getResourceAsStream(config)) {
                    json = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
                }
                List<String> names = new ArrayList<>();
                // A mixin config's "server" list is never read here, though Mixin applies that
                // list on a dedicated server.
                for (String side : new String[] {"mixins", "client"}) {
                    if (json.has(side)) {
                        ((JsonArray) json.get(side)).forEach(name -> names.add(json.get("package").getAsString() + "." + name.getAsString()));
                    }
                }
                for (String name : names) {
                    if (!targets(loader, name).contains(Type.getInternalName(target))) {
                        continue;
                    }
                    for (Method handler : Class.forName(name, true, loader).getDeclaredMethods()) {
                        ModifyVariable modify = handler.getAnnotation(ModifyVariable.class);
                        // Unlike Mixin, which weaves handlers into the target's bytecode and has
                        // many injector kinds, this stub takes only argsOnly @ModifyVariable
                        // handlers at HEAD and calls them reflectively with no instance on each
                        // call. It matches the target method by name alone, ignoring any
                        // descriptor, and needs the handler's one parameter type to equal the
                        // argument type exactly.
                        if (modify != null && modify.argsOnly() && "HEAD".equals(modify.at().value())
                                && Arrays.stream(modify.method()).anyMatch(m -> m.equals(method) || m.startsWith(method + "("))
                                && handler.getParameterCount() == 1 && handler.getParameterTypes()[0] == argumentType) {
                            handler.setAccessible(true);
                            @SuppressWarnings("unchecked")
                            T modified = (T) handler.invoke(null, value);
                            value = modified;
                        }
                    }
                }
            }
        } catch (ReflectiveOperationException | IOException e) {
            throw new IllegalStateException("Mixin apply failed: " + e, e);
        }
        return value;
    }

    /** The classes a mixin's @Mixin names (the annotation is kept in the class file only). */
    private static List<String> targets(ClassLoader loader, String mixin) throws IOException {
        List<String> targets = new ArrayList<>();
        try (InputStream in = loader.getResourceAsStream(mixin.replace('.', '/') + ".class")) {
            new ClassReader(in).accept(new ClassVisitor(Opcodes.ASM9) {
                @Override
                public AnnotationVisitor visitAnnotation(String descriptor, boolean visible) {
                    if (!descriptor.equals("Lorg/spongepowered/asm/mixin/Mixin;")) {
                        return null;
                    }
                    return new AnnotationVisitor(Opcodes.ASM9) {
                        @Override
                        public AnnotationVisitor visitArray(String name) {
                            return new AnnotationVisitor(Opcodes.ASM9) {
                                @Override
                                public void visit(String ignored, Object value) {
                                    targets.add(value instanceof Type type ? type.getInternalName() : ((String) value).replace('.', '/'));
                                }
                            };
                        }
                    };
                }
            }, ClassReader.SKIP_CODE);
        }
        return targets;
    }
}
