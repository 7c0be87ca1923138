// Part of the srnkSMP stand-in server (stand-in for a Paper server's console output): formats every line the host prints.
package dev.lz1.standin;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.function.Consumer;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.TextComponent;

/**
 * Where the host's lines go. Each line is "prefix text"; colour codes print as &amp;x, and a text
 * with line breaks prints as several lines with the same prefix.
 */
final class Output {
    private static final Formatter MESSAGE_FORMATTER = new Formatter() {
        @Override
        public String format(LogRecord record) {
            return formatMessage(record);
        }
    };

    private final Consumer<String> sink;

    Output(Consumer<String> sink) {
        this.sink = sink;
    }

    /** Prints the text after the prefix (e.g. "[Alice]"), one line per line of text; no prefix if empty. */
    void line(String prefix, String text) {
        String lead = prefix.isEmpty() ? "" : prefix + " ";
        for (String part : String.valueOf(text).replace('\u00A7', '&').split("\r?\n", -1)) {
            sink.accept(lead + part);
        }
    }

    /**
     * A logger whose records print as "[LEVEL] [name] text", or "[LEVEL] text" for a null name,
     * with a thrown exception's stack trace on the following lines.
     */
    Logger newLogger(String name) {
        Logger logger = new Logger(name == null ? "stand-in" : name, null) {
        };
        logger.setUseParentHandlers(false);
        logger.setLevel(Level.INFO);
        String tag = name == null ? "" : " [" + name + "]";
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                if (!isLoggable(record)) {
                    return;
                }
                String text = MESSAGE_FORMATTER.formatMessage(record);
                if (record.getThrown() != null) {
                    text += "\n" + stackTrace(record.getThrown());
                }
                line("[" + record.getLevel().getName() + "]" + tag, text);
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        return logger;
    }

    /**
     * The components as one text: each part's own text, then "(/command)" if clicking it runs a
     * command, then its extras in order.
     */
    static String render(BaseComponent... components) {
        StringBuilder text = new StringBuilder();
        for (BaseComponent component : components) {
            append(text, component);
        }
        return text.toString();
    }

    private static void append(StringBuilder text, BaseComponent component) {
        if (component == null) {
            return;
        }
        if (!(component instanceof TextComponent)) {
            text.append(component.toPlainText());
            return;
        }
        text.append(((TextComponent) component).getText());
        ClickEvent click = component.getClickEvent();
        if (click != null && click.getAction() == ClickEvent.Action.RUN_COMMAND) {
            text.append('(').append(click.getValue()).append(')');
        }
        if (component.getExtra() != null) {
            for (BaseComponent extra : component.getExtra()) {
                append(text, extra);
            }
        }
    }

    private static String stackTrace(Throwable thrown) {
        StringWriter trace = new StringWriter();
        thrown.printStackTrace(new PrintWriter(trace));
        return trace.toString().stripTrailing();
    }
}
