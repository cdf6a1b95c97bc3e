// Stand-in for AE2's GridFlags: requirements a grid node places on its grid.
package appeng.api.networking;

public enum GridFlags {
    REQUIRE_CHANNEL
}
