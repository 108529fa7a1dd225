package tallaro.flashalerts.call.sms.model;

import android.graphics.drawable.Drawable;

/**
 * Holds an installed app's label, package name, icon and selection flag. Lists of it sort by label
 * and convert to NamedItem, keyed by package name.
 */
public class AppInfo implements Comparable {
	private String label;
	private String packageName;
	private Drawable icon;
	private boolean selected;
	
	
	public AppInfo(String label, String packageName) {
		this.label = label;
		this.packageName = packageName;
		
		this.selected = false;
	}
	
	/**
	 * String.compareTo orders by character code, so sorting is case-sensitive and "Zebra" comes
	 * before "apple".
	 */
	public int compareLabels (AppInfo appInfo) {
		return this.label.compareTo(appInfo.getLabel());
	}
	
	public String getLabel() {
		return label;
	}
	public void setIcon(Drawable icon) {
		this.icon = icon;
	}
	
	public void setLabel(String label) {
		this.label = label;
	}


	public void setSelected(boolean selected) {
		this.selected = selected;
	}


	public String getPackageName() {
		return packageName;
	}


	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}
	public Drawable getIcon() {
		return icon;
	}
	@Override
	public int compareTo(Object arg0) {
		return compareLabels((AppInfo)arg0);
	}
	
	public boolean isSelected(){
		return selected;
	}
	
	public NamedItem toNamedItem() {
		// The package name becomes the item's key and the selection flag is copied; the icon is
		// not carried over.
		NamedItem item = new NamedItem(label, packageName);
		item.setSelected(isSelected());
		
		return item;
	}
	
	@Override
	public boolean equals(Object item)
	{
		// Two entries are equal only when both the package name and the label match.
		return (this.packageName.equals(((AppInfo)item).getPackageName())  
				&& this.label.equals(((AppInfo)item).getLabel()));
	}
}
