// Stand-in for Minecraft's InputWithModifiers: the key or click that pressed a widget.
package net.minecraft.client.input;

public interface InputWithModifiers {
    /** A press with no modifier keys held. */
    InputWithModifiers NONE = new InputWithModifiers() {
    };
}
