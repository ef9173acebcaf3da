package com.vellavo.aaf.templates;

import android.support.v7.widget.RecyclerView;

import com.vellavo.aaf.application.AAFApplication;
import com.vellavo.aaf.settings.SettingsHandler;

/**
 * Adapter whose items can be collapsed. Each item's state is kept in the settings under
 * getKeyPrefix() followed by the item's stable id.
 */
public abstract class RecyclerViewAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

	private SettingsHandler settingsHandler;

	public RecyclerViewAdapter(AAFApplication application) {
		settingsHandler = application.getBeanRepository().getBean(SettingsHandler.class);
	}

	/**
	 * Reloads every item.
	 */
	public abstract void refresh();

	/**
	 * Reloads the items and redraws the one at this position.
	 */
	public abstract void refresh(int position);

	protected abstract String getKeyPrefix();

	public boolean isItemCollapsed(int position) {
		return Boolean.parseBoolean(settingsHandler.getStringSetting(getKeyPrefix() + getItemId(position), null));
	}

	public void toggleItemCollapsed(int position) {
		setItemCollapsed(position, !isItemCollapsed(position));
		notifyItemChanged(position);
	}

	public void collapseAllItems() {
		for (int position = 0; position < getItemCount(); position++) {
			setItemCollapsed(position, true);
		}
		notifyDataSetChanged();
	}

	public void expandAllItems() {
		for (int position = 0; position < getItemCount(); position++) {
			setItemCollapsed(position, false);
		}
		notifyDataSetChanged();
	}

	private void setItemCollapsed(int position, boolean collapsed) {
		settingsHandler.setStringSetting(getKeyPrefix() + getItemId(position), Boolean.toString(collapsed));
	}
}
