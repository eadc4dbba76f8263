/*
 * Entry in the navigation list: a header with only a label, an icon row, or an email row with a
 * count and position.
 */
package qualerex.emailpro.com.interfaces;

import qualerex.emailpro.com.R;

public final class NavItem {
	private int iconRes;
    private String label;
    private int count = 0;
    private boolean header = false;
    private int position;

    
    /**
     * Headers get icon -1, count 0 and position 0.
     */
    public NavItem(String label){
    	this(-1, label);
    	header = true;
    }
    
    public NavItem(int iconRes, String label) {
        this.iconRes = iconRes;
        this.label = label;
    }
    
    /**
     * Uses the email icon; the other constructors leave count and position at 0.
     */
    public NavItem(String label, int count, int position) {
        this.iconRes = R.drawable.ic_action_email;
        this.label = label;
        this.count = count;
        this.position = position;
    }
    
	public int getIconRes() {
        return iconRes;
    }


	public String getLabel(){
        return label;
    }
    
    public int getCount(){
        return count;
    }
    
    public boolean isHeader(){
        return header;
    }
    
    public int getPosition(){
        return position;
    }
}
