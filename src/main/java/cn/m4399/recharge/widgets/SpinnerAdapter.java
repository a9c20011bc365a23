/*
 * Supplies list rows for SpinnerItem entries, each row showing the item's text. setItems swaps in
 * a new list and notifies the view. getItem returns the text rather than the item, and the row id
 * is simply the position. Rows are inflated once and reused through a ViewHolder kept in the
 * view's tag.
 */
package cn.m4399.recharge.widgets;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import cn.m4399.recharge.support.ResourceHelper;

public class SpinnerAdapter<T> extends BaseAdapter
{
    private List<SpinnerItem> items = new ArrayList<SpinnerItem>();
    private LayoutInflater inflater;
    
    public SpinnerAdapter(Context context)
    {
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }
    
    public void setItems(List<SpinnerItem> items, int current)
    {
        // The caller's list is kept by reference, so later changes to it reach the view only after
        // another data-set notification.
        this.items = items;
        notifyDataSetChanged();
        if(current<0) {
        	current = 0;
        }
        if(current>=this.items.size()) {
        	current = this.items.size() - 1;
        }
    }
    
    @Override
    public int getCount()
    {
        return items.size();
    }
    
    @Override
    public Object getItem(int index)
    {
        return items.get(index).text;
    }
    
    @Override
    public long getItemId(int index)
    {
        return index;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        ViewHolder holder;
        // convertView is null when no recycled row is available; otherwise its tag holds the
        // ViewHolder stored below, which avoids repeated findViewById calls.
        if (convertView == null)
        {
            convertView = inflater.inflate(ResourceHelper.getLayoutId("m4399_rec_spinner_item"), null);
            
            holder = new ViewHolder();
            holder.textView = (TextView) convertView.findViewById(ResourceHelper.getViewId("textView"));
            convertView.setTag(holder);
        }
        else
        {
            holder = (ViewHolder) convertView.getTag();
        }
        
        // getItem returns the item's text, so this cast to String holds.
        String item = (String) getItem(position);
        holder.textView.setText(item);
        return convertView;
    }
    
    public interface OnItemSelectListener
    {
        public void onItemSelected(int id);
    }
    
    public static class ViewHolder
    {
        public TextView textView;
    }
}
