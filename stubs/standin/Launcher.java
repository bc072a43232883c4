// Stand-in for Fabric Loader and Mixin: loads the mod's game through a class loader that weaves its mixins.
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Reader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.commons.ClassRemapper;
import org.objectweb.asm.commons.SimpleRemapper;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.TypeInsnNode;
import org.objectweb.asm.tree.VarInsnNode;

/**
 * Reads fabric.mod.json and its mixin configs from the class path, weaves each {@code @Inject} handler into
 * its {@code @Mixin} target (HEAD or RETURN) and hands the game folder and the command lines to {@link GameHost}.
 */
public final class Launcher {
    private static final String MIXIN = "Lorg/spongepowered/asm/mixin/Mixin;";
    private static final String INJECT = "Lorg/spongepowered/asm/mixin/injection/Inject;";
    private static final String RETURNABLE = "org/spongepowered/asm/mixin/injection/callback/CallbackInfoReturnable";

    private Launcher() {
    }

    public static void main(String[] args) throws Exception {
        run(Path.of(args.length > 0 ? args[0] : "run"),
                new InputStreamReader(System.in, StandardCharsets.UTF_8), System.out);
    }

    /** Starts the game in the given folder and runs the command lines read from the input. */
    public static void run(Path gameDirectory, Reader input, PrintStream output) throws Exception {
        List<String> entrypoints = new ArrayList<>();
        Map<String, List<ClassNode>> mixinsByTarget = new HashMap<>();
        ClassLoader appLoader = Launcher.class.getClassLoader();
        for (URL modFile : Collections.list(appLoader.getResources("fabric.mod.json"))) {
            JsonObject mod = readJson(modFile.openStream()).getAsJsonObject();
            // Only the client entrypoints are read; Fabric Loader also runs each mod's main
            // entrypoints.
            mod.getAsJsonObject("entrypoints").getAsJsonArray("client")
                    .forEach(entrypoint -> entrypoints.add(entrypoint.getAsString()));
            for (JsonElement configName : mod.getAsJsonArray("mixins")) {
                JsonObject config = readJson(appLoader.getResourceAsStream(configName.getAsString())).getAsJsonObject();
                // Only each config's client list is read, where Mixin also applies the mixins
                // listed under mixins on either side.
                for (JsonElement mixinName : config.getAsJsonArray("client")) {
                    String resource = (config.get("package").getAsString() + "." + mixinName.getAsString())
                            .replace('.', '/') + ".class";
                    ClassNode mixin = readClass(appLoader.getResourceAsStream(resource));
                    for (Object target : (List<?>) value(annotation(mixin.invisibleAnnotations, MIXIN), "value")) {
                        mixinsByTarget.computeIfAbsent(((Type) target).getInternalName(), name -> new ArrayList<>())
                                .add(mixin);
                    }
                }
            }
        }
        try (WeavingClassLoader loader = new WeavingClassLoader(classPath(), mixinsByTarget)) {
            Thread.currentThread().setContextClassLoader(loader);
            loader.loadClass("standin.GameHost")
                    .getMethod("run", Path.class, List.class, BufferedReader.class, PrintStream.class)
                    .invoke(null, gameDirectory, entrypoints, new BufferedReader(input), output);
        } finally {
            Thread.currentThread().setContextClassLoader(appLoader);
        }
    }

    /** The class path of the tool that started the launcher in its own class loader, else of the JVM. */
    private static URL[] classPath() throws MalformedURLException {
        if (Launcher.class.getClassLoader() instanceof URLClassLoader toolLoader) {
            return toolLoader.getURLs();
        }
        List<URL> urls = new ArrayList<>();
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            urls.add(Path.of(entry).toUri().toURL());
        }
        return urls.toArray(URL[]::new);
    }

    private static JsonElement readJson(InputStream input) throws IOException {
        try (Reader reader = new InputStreamReader(input, StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(reader);
        }
    }

    private static ClassNode readClass(InputStream input) throws IOException {
        try (input) {
            ClassNode node = new ClassNode();
            new ClassReader(input.readAllBytes()).accept(node, 0);
            return node;
        }
    }

    private static AnnotationNode annotation(List<AnnotationNode> annotations, String descriptor) {
        return annotations == null ? null : annotations.stream()
                .filter(annotation -> annotation.desc.equals(descriptor)).findFirst().orElse(null);
    }

    private static Object value(AnnotationNode annotation, String name) {
        for (int index = 0; annotation.values != null && index < annotation.values.size(); index += 2) {
            if (annotation.values.get(index).equals(name)) {
                return annotation.values.get(index + 1);
            }
        }
        return null;
    }

    /** Copies each handler into the target and calls it at the start or before each return of its method. */
    static byte[] weave(byte[] targetBytes, List<ClassNode> mixins) {
        ClassNode target = new ClassNode();
        new ClassReader(targetBytes).accept(target, 0);
        for (ClassNode mixin : mixins) {
            ClassNode renamed = new ClassNode();
            mixin.accept(new ClassRemapper(renamed, new SimpleRemapper(mixin.name, target.name)));
            // Only methods marked @Inject are copied into the target; Mixin also merges a mixin's
            // other methods and fields, and gives each handler a new unique name.
            for (MethodNode handler : renamed.methods) {
                AnnotationNode inject = annotation(handler.invisibleAnnotations, INJECT);
                if (inject == null) {
                    continue;
                }
                target.methods.add(handler);
                int woven = 0;
                for (MethodNode method : target.methods) {
                    if (((List<?>) value(inject, "method")).contains(method.name) && handles(handler, method)) {
                        for (Object at : (List<?>) value(inject, "at")) {
                            woven += weaveAt(target.name, handler, method, (String) value((AnnotationNode) at, "value"));
                        }
                    }
                }
                Object require = value(inject, "require");
                if (woven == 0 && (require == null || (Integer) require > 0)) {
                    throw new IllegalStateException("No injection point for " + mixin.name + "." + handler.name);
                }
            }
        }
        ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_MAXS);
        target.accept(writer);
        return writer.toByteArray();
    }

    /** A handler takes the method's arguments and then its callback info. */
    private static boolean handles(MethodNode handler, MethodNode method) {
        Type[] handlerArgs = Type.getArgumentTypes(handler.desc);
        Type[] methodArgs = Type.getArgumentTypes(method.desc);
        // Mixin also accepts a handler that takes only the callback info, or captured locals after
        // it; this requires exactly the target's arguments plus the callback info.
        return handlerArgs.length == methodArgs.length + 1
                && List.of(handlerArgs).subList(0, methodArgs.length).equals(List.of(methodArgs));
    }

    private static int weaveAt(String owner, MethodNode handler, MethodNode method, String at) {
        if (at.equals("HEAD")) {
            method.instructions.insert(call(owner, handler, method, false));
            return 1;
        }
        if (!at.equals("RETURN")) {
            // HEAD and RETURN are the only injection points here; Mixin also has INVOKE, FIELD,
            // TAIL and others.
            throw new IllegalStateException("Unsupported injection point " + at + " in " + handler.name);
        }
        int woven = 0;
        for (AbstractInsnNode instruction : method.instructions.toArray()) {
            if (instruction.getOpcode() >= Opcodes.IRETURN && instruction.getOpcode() <= Opcodes.RETURN) {
                method.instructions.insertBefore(instruction, call(owner, handler, method, true));
                woven++;
            }
        }
        return woven;
    }

    private static InsnList call(String owner, MethodNode handler, MethodNode method, boolean atReturn) {
        Type[] handlerArgs = Type.getArgumentTypes(handler.desc);
        String callbackType = handlerArgs[handlerArgs.length - 1].getInternalName();
        boolean passesReturnValue = atReturn && callbackType.equals(RETURNABLE);
        int returnValueLocal = method.maxLocals;
        InsnList call = new InsnList();
        if (passesReturnValue) {
            if (Type.getReturnType(method.desc).getSort() < Type.ARRAY) {
                // Mixin boxes primitive return values for the callback; here such a target is
                // refused.
                throw new IllegalStateException("RETURN with a primitive return value is not supported: " + method.name);
            }
            call.add(new InsnNode(Opcodes.DUP));
            call.add(new VarInsnNode(Opcodes.ASTORE, returnValueLocal));
        }
        call.add(new VarInsnNode(Opcodes.ALOAD, 0));
        int local = 1;
        for (Type argument : Type.getArgumentTypes(method.desc)) {
            call.add(new VarInsnNode(argument.getOpcode(Opcodes.ILOAD), local));
            local += argument.getSize();
        }
        // The callback info is built with no name or cancellable flag, so a handler cannot cancel
        // the target or replace its return value as it can with Mixin.
        call.add(new TypeInsnNode(Opcodes.NEW, callbackType));
        call.add(new InsnNode(Opcodes.DUP));
        if (passesReturnValue) {
            call.add(new VarInsnNode(Opcodes.ALOAD, returnValueLocal));
            call.add(new MethodInsnNode(Opcodes.INVOKESPECIAL, callbackType, "<init>", "(Ljava/lang/Object;)V"));
        } else {
            call.add(new MethodInsnNode(Opcodes.INVOKESPECIAL, callbackType, "<init>", "()V"));
        }
        call.add(new MethodInsnNode(Opcodes.INVOKESPECIAL, owner, handler.name, handler.desc));
        return call;
    }

    /** Loads every class of the class path itself, JDK classes aside, weaving the mixin targets. */
    private static final class WeavingClassLoader extends URLClassLoader {
        private final Map<String, List<ClassNode>> mixinsByTarget;

        private WeavingClassLoader(URL[] classPath, Map<String, List<ClassNode>> mixinsByTarget) {
            super(classPath, ClassLoader.getPlatformClassLoader());
            this.mixinsByTarget = mixinsByTarget;
        }

        @Override
        protected Class<?> findClass(String name) throws ClassNotFoundException {
            String internalName = name.replace('.', '/');
            byte[] bytes;
            try (InputStream input = getResourceAsStream(internalName + ".class")) {
                if (input == null) {
                    throw new ClassNotFoundException(name);
                }
                bytes = input.readAllBytes();
            } catch (IOException exception) {
                throw new ClassNotFoundException(name, exception);
            }
            List<ClassNode> mixins = mixinsByTarget.get(internalName);
            if (mixins != null) {
                bytes = weave(bytes, mixins);
            }
            return defineClass(name, bytes, 0, bytes.length);
        }
    }
}
