// Stand-in for Minecraft's NarrationElementOutput: collects a widget's narrated text.
package net.minecraft.client.gui.narration;

import net.minecraft.network.chat.Component;

public interface NarrationElementOutput {
    void add(Component text);
}
