// Stand-in for the SDK engine's connection-change contract; the module's workers implement none of it.
package cube.core;

public interface ConnectionChangeListener {
}
