/* Stand-in for the maker's crypto provider (not available here): keys that can wipe their secret bytes. */
package by.peltelin.crypto.provider;

public interface Destroyable {
    void destroy();
}
