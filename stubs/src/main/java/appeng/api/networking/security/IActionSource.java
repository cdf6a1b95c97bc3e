// Stand-in for AE2's IActionSource: who performs a storage operation.
package appeng.api.networking.security;

import java.util.Optional;

public interface IActionSource {
    Optional<IActionHost> machine();

    static IActionSource empty() {
        return Optional::empty;
    }

    static IActionSource ofMachine(IActionHost host) {
        Optional<IActionHost> machine = Optional.of(host);
        return () -> machine;
    }
}
