package org.galvirio.ccs.command;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.galvirio.ccs.command.annotations.Command;

/**
 * Stand-in for the command framework, which can't be had here: a plain console. It creates the
 * command class named by the first argument and reads commands from standard input, one a line:
 * the first word names a {@link Command} of that class and the other words are its arguments.
 */
public class CommandShell {

    public static void main(String[] args) throws Exception {
        Object target = Class.forName(args[0]).getConstructor().newInstance();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null && !line.trim().equals("exit")) {
            String[] words = line.trim().split("\\s+");
            if (words[0].isEmpty()) {
                continue;
            }
            try {
                Method method = find(target.getClass(), words[0]);
                Object result = method.invoke(target, convert(method, words));
                if (result != null) {
                    System.out.println(result);
                }
            } catch (InvocationTargetException x) {
                System.out.println(x.getCause().getMessage());
            } catch (Exception x) {
                System.out.println(x.getMessage());
            }
        }
        System.exit(0);
    }

    private static Method find(Class<?> cls, String name) {
        for (Method method : cls.getMethods()) {
            Command command = method.getAnnotation(Command.class);
            if (command != null && command.name().equals(name)) {
                return method;
            }
        }
        throw new IllegalArgumentException("Unknown command: " + name);
    }

    /**
     * Converts the words after the command name to the parameter types; a trailing varargs array
     * takes the remaining words.
     */
    private static Object[] convert(Method method, String[] words) {
        Class<?>[] types = method.getParameterTypes();
        int fixed = method.isVarArgs() ? types.length - 1 : types.length;
        if (words.length - 1 < fixed || !method.isVarArgs() && words.length - 1 > fixed) {
            throw new IllegalArgumentException("Wrong number of arguments for " + words[0] + ": " + fixed + (method.isVarArgs() ? " or more" : "") + " expected");
        }
        Object[] values = new Object[types.length];
        for (int j = 0; j < fixed; j++) {
            values[j] = value(types[j], words[j + 1]);
        }
        if (method.isVarArgs()) {
            Class<?> type = types[fixed].getComponentType();
            Object rest = Array.newInstance(type, words.length - 1 - fixed);
            for (int j = 0; j < Array.getLength(rest); j++) {
                Array.set(rest, j, value(type, words[fixed + 1 + j]));
            }
            values[fixed] = rest;
        }
        return values;
    }

    private static Object value(Class<?> type, String word) {
        if (type == int.class) {
            return word.toLowerCase().startsWith("0x") ? Integer.parseUnsignedInt(word.substring(2), 16) : Integer.parseInt(word);
        }
        if (type.isEnum()) {
            for (Object constant : type.getEnumConstants()) {
                if (((Enum<?>) constant).name().equalsIgnoreCase(word)) {
                    return constant;
                }
            }
            throw new IllegalArgumentException("Invalid " + type.getSimpleName() + ": " + word);
        }
        return word;
    }

}
