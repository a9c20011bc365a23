/*
 * Shows a focusable drop-down list of SpinnerItem texts backed by a SpinnerAdapter. setData loads
 * the items. A tap dismisses the popup, reports the tapped position to the listener, and moves a
 * grey highlight from the previously tapped row to the new one. The previously tapped row is
 * remembered in the list view's tag.
 */
package cn.m4399.recharge.widgets;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;

import java.util.List;

import cn.m4399.recharge.support.ResourceHelper;

/**
 * 下拉列表控件
 */
public class SpinnerPopup extends PopupWindow implements AdapterView.OnItemClickListener
{
    
    private ListView listView;
    private SpinnerAdapter<String> adapter;
    private SpinnerAdapter.OnItemSelectListener listener;
    private Context mContext;
    
    public SpinnerPopup(Context context)
    {
        super(context);
        mContext = context;
        initView();
    }
    
    public void setOnItemSelectListener(SpinnerAdapter.OnItemSelectListener listener)
    {
        this.listener = listener;
    }
    
    @SuppressWarnings("deprecation")
    private void initView()
    {
        View contentView = LayoutInflater.from(mContext).inflate(ResourceHelper.getLayoutId("m4399_rec_spinner_window"), null);
        
        setContentView(contentView);
        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // A focusable popup with a background drawable is dismissed by outside touches and the
        // back key; the transparent color leaves the layout's own look unchanged.
        setFocusable(true);
        setBackgroundDrawable(new ColorDrawable(0x00000000));
        
        listView = (ListView) contentView.findViewById(ResourceHelper.getViewId("card_listview"));
        adapter = new SpinnerAdapter<String>(mContext);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
    }
    
    public void setData(List<SpinnerItem> items, int current)
    {
        // A null list or a current index of -1 leaves the earlier items in place.
        if(items == null || current==-1) {
        	return ;
        }
        adapter.setItems(items, current);
    }
    
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
       
        // The popup is dismissed before the listener is called, so the listener sees it already
        // closed.
        dismiss();
        
        if (listener != null)
        {
            // The listener receives the position in the list, not the item's id field.
            listener.onItemSelected(position);
        }
        
        // 为所选的Item设置背景色
        if(((ListView) parent).getTag()!=null) {
        	((View) ((ListView) parent).getTag()).setBackgroundColor(0x00FFFFFF);
        }
        
        ((ListView) parent).setTag(view);
        // The row remembered in the list tag has its highlight cleared on the next pick.
        view.setBackgroundColor(0xFFE0E0E0);
    }
    
}
