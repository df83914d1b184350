/*
 * Supplies product cards to a RecyclerView with a StaggeredGridLayoutManager and sizes each card
 * by its view type. getItemViewType marks position 0 as full width and every later position as
 * half. onCreateViewHolder inflates the card and attaches a one-shot pre-draw listener. Once the
 * view is measured, that listener rewrites the card's layout params for its type and asks the
 * manager to reassign spans. The item count comes from the list, and binding sets fixed text only.
 */
package com.ralnoro.myshop.main.home;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.ralnoro.myshop.R;

import java.util.List;

public class ProductAdapter extends RecyclerView.Adapter<ProductHolder> {

    /**
     * Only its size is read, to report the item count.
     */
    private List<ProductItem> itemList;
    private Context context;
    /**
     * These view type codes are returned by getItemViewType and read back inside the pre-draw
     * listener.
     */
    private static final int TYPE_FULL = 0;
    private static final int TYPE_HALF = 1;
    private static final int TYPE_QUARTER = 2;
    private static String TAG = "ProductAdapter";

    public ProductAdapter(Context context, List<ProductItem> itemList) {
        this.itemList = itemList;
        this.context = context;
    }

    @Override
    public ProductHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View itemView = LayoutInflater.from(context).inflate(R.layout.main_home_product_item, parent, false);
        //item 绘制前会执行这个方法
        itemView.getViewTreeObserver().addOnPreDrawListener(
                new ViewTreeObserver.OnPreDrawListener() {
                    @Override
                    public boolean onPreDraw() {
                        //保留当前的type变量 在这个监听器内部使用type去处理应该采用的布局
                        int type = viewType;
                        //获取到view当前的布局参数(此时已经测量过了)
                        ViewGroup.LayoutParams layoutParams = itemView.getLayoutParams();
                        // When the parent uses another layout manager, resizing is skipped and the
                        // listener only removes itself.
                        if(layoutParams instanceof StaggeredGridLayoutManager.LayoutParams){
                            StaggeredGridLayoutManager.LayoutParams lp = (StaggeredGridLayoutManager.LayoutParams) layoutParams;
                            //根据类型来设置有所区别
                            switch (type){
                                case TYPE_FULL:
                                    lp.setFullSpan(true);
                                    break;
                                case TYPE_HALF:
                                    lp.setFullSpan(false);
                                    //view宽占当前宽度的1/2
                                    lp.width = itemView.getWidth()/2;

                                    break;

                                case TYPE_QUARTER:
                                    lp.setFullSpan(false);
                                    //view宽高各占当前的1/2
                                    lp.width = itemView.getWidth()/2;
                                    // Height is halved the same way, for example 400 becomes 200.
                                    lp.height = itemView.getHeight()/2;

                                    break;

                                default:
                                    break;
                            }
                            //重新设置属性
                            itemView.setLayoutParams(lp);
                            //StaggeredGridLayoutManager中的重新布局
                            ((StaggeredGridLayoutManager) ((RecyclerView)parent).getLayoutManager()).invalidateSpanAssignments();
                        }

                        // Removing itself makes the resize run once per created view, not on every
                        // frame. Rebinding a recycled holder does not run it again.
                        itemView.getViewTreeObserver().removeOnPreDrawListener(this);

                        // Returning true lets this frame draw. The new params take effect on the
                        // layout pass that setLayoutParams requests.
                        return true;
                    }
                }
        );
        return new ProductHolder(itemView);
    }

    @Override
    public void onBindViewHolder(ProductHolder holder, int position) {
        // Every row shows the same text, whatever its position or item.
        holder.intro.setText("1111");
    }

    @Override
    public int getItemCount() {
        return itemList.size();
    }

    @Override
    public int getItemViewType(int position) {
        int type;

        // For example, position 0 spans all columns, while positions 1, 2 and so on are half type.
        // Each call logs its choice.
        if(position == 0){
            type = TYPE_FULL;
            Log.d(TAG,"position "+position+" is full");
        }
        else{
            type = TYPE_HALF;
            Log.d(TAG,"position "+position+" is half");
        }

        return type;
    }
}
