package adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Holder of the given item view; being protected, it is built only within this package or by
 * subclasses.
 */
public class SpacerViewHolder extends RecyclerView.ViewHolder
{
	protected SpacerViewHolder(View itemView)
	{
		super(itemView);
	}
}
