package adapter;

import android.support.v7.widget.RecyclerView;

/**
 * Holder with no item view; being protected, it is built only within this package or by
 * subclasses.
 */
public class BlankViewHolder extends RecyclerView.ViewHolder
{
	protected BlankViewHolder()
	{
		super(null);
	}
}
