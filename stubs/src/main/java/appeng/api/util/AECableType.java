// Stand-in for AE2's AECableType: how a cable looks where it connects to a host.
package appeng.api.util;

public enum AECableType {
    GLASS,
    SMART
}
