// Stand-in for Brigadier's Suggestions: completions offered for one argument.
package com.mojang.brigadier.suggestion;

import java.util.List;

public record Suggestions(List<String> list) {
}
