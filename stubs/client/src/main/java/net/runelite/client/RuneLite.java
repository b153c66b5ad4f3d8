// Stand-in for the game client's RuneLite class: 002 accepts a downloaded jar only when it holds it.
package net.runelite.client;

public class RuneLite {
}
