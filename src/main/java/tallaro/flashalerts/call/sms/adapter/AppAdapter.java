/*
 * Binds AppInfo rows to a list view, each row showing the app's label, icon and a checkbox image
 * for its selected flag. It keeps the caller's list reference, so changes the caller makes to that
 * list appear after notifyDataSetChanged. Rows are recycled through a holder stored on each view's
 * tag.
 */
package tallaro.flashalerts.call.sms.adapter;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import tallaro.flashalerts.call.sms.R;
import tallaro.flashalerts.call.sms.model.AppInfo;

import java.util.ArrayList;

public class AppAdapter extends ArrayAdapter
{
	Context context;
	ArrayList<AppInfo>apps;
	PackageManager packageManager;
	
	/**
	 * Caches a row's subviews on its tag so recycled rows skip the view lookups.
	 */
	private static class ViewHolder
	{
		TextView name;
		ImageView icon,checkBox;
		
	}
	
	public AppAdapter(Context context,int resourceId,ArrayList<AppInfo> apps) 
	{
		super(context,resourceId,apps);
		this.apps = apps;
		this.context = context;
		this.packageManager=context.getPackageManager();
	}

	public AppInfo getAppInfo(int position)
	{
		return apps== null?null:apps.get(position);
	}
	
	@Override
	public int getCount() 
	{
		// A null list counts as empty.
		return apps== null?0:apps.size();
	}

	@Override
	public Object getItem(int position) 
	{
		return getAppInfo(position);
	}

	@Override
	public long getItemId(int position)
	{
		// Positions double as ids, so ids shift when rows are inserted or sorted.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		ViewHolder holder=null;
		// With no row to recycle, inflate one and attach a new holder; otherwise reuse the holder
		// stored on the tag.
		if(convertView==null)
		{
			LayoutInflater inflater=(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView=inflater.inflate(R.layout.row_app_layout,null);
			
			holder=new ViewHolder();
			
			holder.name=(TextView)convertView.findViewById(R.id.row_app_layout_tv_name);
			holder.icon=(ImageView)convertView.findViewById(R.id.row_app_layout_iv_icon);
			holder.checkBox=(ImageView)convertView.findViewById(R.id.row_app_layout_iv_cb);
			
			convertView.setTag(holder);
		}
		
		else
		{
			holder=(ViewHolder)convertView.getTag();
		}
		
		AppInfo ai=apps.get(position);
		
		holder.name.setText(ai.getLabel());
		holder.icon.setImageDrawable(ai.getIcon());
		
		// Both branches set an image, so a recycled row never keeps the previous app's tick state.
		if(ai.isSelected())
		{
			holder.checkBox.setImageResource(R.drawable.ic_check_box_white_24dp);	
		}
		
		else
		{
			holder.checkBox.setImageResource(R.drawable.ic_check_box_outline_blank_white_24dp);
		}
		
		// Tints the checkbox with a multiply colour filter, reapplied on every bind.
		holder.checkBox.getDrawable().setColorFilter(ContextCompat.getColor
				(context, R.color.lollipop_light_icon_2), PorterDuff.Mode.MULTIPLY);
		
		
		return convertView;
		
	}

}
