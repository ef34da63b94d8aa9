/*
 * Receives an ActionScreen's select and back key events in its place.
 */
package unnamed;

public interface ActionListener
{
    void onSelect(ActionScreen actionScreen);

    void onBack(ActionScreen actionScreen);
}
