// Stand-in for the platform: a log printed to standard error; each {} takes the next argument.
package kd.bos.logging;

import java.util.regex.Matcher;

public class Log {
    private final String name;

    Log(String name) {
        this.name = name;
    }

    public void info(String format, Object... args) {
        print("INFO", format, args);
    }

    public void error(String format, Object... args) {
        print("ERROR", format, args);
    }

    private void print(String level, String format, Object... args) {
        for (Object arg : args) {
            format = format.contains("{}") ? format.replaceFirst("\\{}", Matcher.quoteReplacement(String.valueOf(arg))) : format + " " + arg;
        }
        System.err.println(level + " " + name + " " + format);
    }
}
