package adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Holder of the given item view; being protected, it is built only within this package or by
 * subclasses.
 */
public class BlankViewHolder extends RecyclerView.ViewHolder
{
	protected BlankViewHolder(View itemView)
	{
		super(itemView);
	}
}
