// Stand-in for Minecraft's CommandSuggestionsS2CPacket: the id of the request it answers.
package net.minecraft;

public record class_2639(int comp_2262) implements class_2596 {
}
