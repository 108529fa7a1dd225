/*
 * Pairs a label with a key and a selection flag; two items are equal only when both key and label
 * match.
 */
package tallaro.flashalerts.call.sms.model;

public class NamedItem {
	private String label;
	private String key;
	
	private boolean selected;
	
	public NamedItem(String label, String key) {
		this.label = label;
		this.key = key;
		
		this.selected = false;
	}
	
	public String getLabel() {
		return label;
	}


	public void setSelected(boolean selected) {
		this.selected = selected;
	}
	
	public String getKey() {
		return key;
	}
	
	@Override
	public boolean equals(Object item)
	{
		return (this.key.equals(((NamedItem)item).getKey())  
				&& this.label.equals(((NamedItem)item).getLabel()));
	}
}
