/*
 * Steps through a fixed snapshot of group id strings, one at a time. current returns null once the
 * index passes the end.
 */
package app.ble.group;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class GroupIdCursor
{
    private List<String> groupIds;
    private int index;

    public GroupIdCursor(Collection<String> keys)
    {
        this.groupIds = new ArrayList<String>(keys);
        this.index = 0;
    }

    protected synchronized String current()
    {
        if(index >= groupIds.size())
        {
            return null;
        }
        return groupIds.get(index);
    }

    protected synchronized void advance()
    {
        // There is no upper bound. After the end, current keeps returning null.
        index++;
    }
}
