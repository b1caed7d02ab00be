/*
 * Creates a ListScreen over the items field inherited from ItemListBase, using the list passed to
 * the constructor.
 */
package unnamed;

import java.util.List;

public class ListBackedScreenFactory extends ItemListBase
{
    public ListBackedScreenFactory(List list)
    {
        super(list);
    }

    @Override
    public Screen createScreen()
    {
        return new ListScreen(this.items);
    }
}
