package adapter;

import android.support.v7.widget.RecyclerView;

/**
 * Holder with no item view; being protected, it is built only within this package or by
 * subclasses.
 */
public class SpacerViewHolder extends RecyclerView.ViewHolder
{
	protected SpacerViewHolder()
	{
		super(null);
	}
}
