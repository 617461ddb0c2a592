// Stand-in for the PLM server's program runner: not the real server. Programs are registered by
// name in the data file's "programs" section, each a class with public methods (Context, String[]).
// Its main runs one by hand: execute program NAME -method METHOD ARG...
package matrix.db;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.Base64;

import matrix.util.MatrixException;

import plm.Data;

public class JPO {
    public static Object invoke(Context context, String program, String[] init, String method, String[] args, Class returnType)
            throws MatrixException {
        try {
            Class<?> type = Class.forName(Data.record("programs", program).getString("class"));
            // A fresh instance comes from the no-argument constructor and init is ignored here,
            // whereas the server hands the context and the init arguments to the program's
            // (Context, String[]) constructor.
            Object instance = type.getDeclaredConstructor().newInstance();
            return returnType.cast(type.getMethod(method, Context.class, String[].class).invoke(instance, context, args));
        } catch (InvocationTargetException e) {
            throw new MatrixException(program + " " + method + ": " + e.getCause(), e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new MatrixException(program + " " + method + ": " + e, e);
        }
    }

    public static String[] packArgs(Object args) throws MatrixException {
        try (ByteArrayOutputStream bytes = new ByteArrayOutputStream(); ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(args);
            out.flush();
            return new String[] {Base64.getEncoder().encodeToString(bytes.toByteArray())};
        } catch (IOException e) {
            throw new MatrixException("cannot pack arguments", e);
        }
    }

    public static Object unpackArgs(String[] args) throws MatrixException {
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(args[0])))) {
            return in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            throw new MatrixException("cannot unpack arguments", e);
        }
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 5 || !"execute program".equals(args[0] + " " + args[1]) || !"-method".equals(args[3])) {
            System.err.println("usage: execute program NAME -method METHOD ARG...");
            System.exit(2);
        }
        Object result = invoke(new Context(), args[2], null, args[4], Arrays.copyOfRange(args, 5, args.length), Object.class);
        if (result != null) {
            System.out.println(result);
        }
    }
}
