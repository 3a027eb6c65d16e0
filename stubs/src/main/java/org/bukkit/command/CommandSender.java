/*
 * Stand-in for Paper's CommandSender: whoever runs a command. What it is sent is kept as plain
 * text, so a reader (or a test) can see it.
 */
package org.bukkit.command;

import java.util.List;

import net.kyori.adventure.text.Component;

public interface CommandSender {

    String getName();

    boolean hasPermission(String permission);

    void sendMessage(Component message);

    default void sendMessage(String message) {
        sendMessage(Component.text(message));
    }

    /** Every message this sender has been sent, as plain text, oldest first. */
    List<String> getMessages();
}
