/*
 * Shows an editable gold price table in a RecyclerView. Position 0 is a header row, and each later
 * position shows one entry from three parallel lists of type names, buy prices and sell prices.
 * When the parent height is known, the rows share it evenly and text size scales with row height
 * times a user multiplier; the setters store new values and rebind every row. Row backgrounds load
 * a gradient drawable and recolor its gradient layers from a chosen base color. Edits are written
 * back into the lists when a field loses focus, prices are reformatted with thousands grouping,
 * and an optional listener is notified.
 */
package com.dravitix.tablegoldprice;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.List;
import java.util.Locale;

public class GoldPriceAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int VIEW_TYPE_HEADER = 0;
    private static final int VIEW_TYPE_ITEM = 1;

    private Context context;
    /**
     * The three lists are held by reference and must stay index-aligned: buyList and sellList need
     * at least typesList.size() entries or binding a row throws, and edits in setupEditText write
     * into these same lists.
     */
    private List<String> typesList;
    private List<Long> buyList;
    private List<Long> sellList;
    /**
     * Groups thousands with Vietnamese locale symbols; used both to display prices and to reformat
     * them after an edit.
     */
    private final DecimalFormat formatter = new DecimalFormat("#,###", new DecimalFormatSymbols(new Locale("vi", "VN")));
    private OnDataChangeListener dataChangeListener;
    /**
     * 0 means the height is not yet known, so onBindViewHolder skips row sizing.
     */
    private int parentHeight = 0;

    private int tableBodyTextColor;
    private int tableBodyBackgroundColor;
    private int tableHeaderTextColor;
    private int tableHeaderBackgroundColor;

    private float textSizeMultiplier = 1.0f;

    public void updateTextSizeMultiplier(float newMultiplier) {
        this.textSizeMultiplier = newMultiplier;
        // notifyDataSetChanged rebinds every row, and that rebind is what applies the new size,
        // colors or height.
        notifyDataSetChanged();
    }

    public void updateColors(int bodyTextColor, int bodyBgColor, int headerTextColor, int headerBgColor) {
        this.tableBodyTextColor = bodyTextColor;
        this.tableBodyBackgroundColor = bodyBgColor;
        this.tableHeaderTextColor = headerTextColor;
        this.tableHeaderBackgroundColor = headerBgColor;
        notifyDataSetChanged();
    }

    public void updateParentHeight(int height) {
        this.parentHeight = height;
        notifyDataSetChanged();
    }

    public interface OnDataChangeListener {
        void onDataChanged();
    }

    public static class HeaderViewHolder extends RecyclerView.ViewHolder {
        TextView tvLoaiVang, tvMuaVao, tvBanRa;

        public HeaderViewHolder(View itemView) {
            super(itemView);
            tvLoaiVang = itemView.findViewById(R.id.tv_loai_vang);
            tvMuaVao = itemView.findViewById(R.id.tv_mua_vao);
            tvBanRa = itemView.findViewById(R.id.tv_ban_ra);
        }
    }

    public static class ItemViewHolder extends RecyclerView.ViewHolder {
        EditText etGoldType, etBuyPrice, etSellPrice;

        public ItemViewHolder(View itemView) {
            super(itemView);
            etGoldType = itemView.findViewById(R.id.etGoldType);
            etBuyPrice = itemView.findViewById(R.id.etBuyPrice);
            etSellPrice = itemView.findViewById(R.id.etSellPrice);
        }
    }

    public GoldPriceAdapter(Context context, List<String> typesList, List<Long> buyList, List<Long> sellList,
                            int initialParentHeight, int bodyTextColor, int bodyBgColor,
                            int headerTextColor, int headerBgColor, float textSizeMultiplier) {
        this.context = context;
        this.typesList = typesList;
        this.buyList = buyList;
        this.sellList = sellList;
        this.parentHeight = initialParentHeight;
        this.tableBodyTextColor = bodyTextColor;
        this.tableBodyBackgroundColor = bodyBgColor;
        this.tableHeaderTextColor = headerTextColor;
        this.tableHeaderBackgroundColor = headerBgColor;
        this.textSizeMultiplier = textSizeMultiplier;
    }

    public void setOnDataChangeListener(OnDataChangeListener listener) {
        this.dataChangeListener = listener;
    }

    @Override
    public int getItemViewType(int position) {
        return position == 0 ? VIEW_TYPE_HEADER : VIEW_TYPE_ITEM;
    }

    @Override
    public int getItemCount() {
        // One extra position is counted for the header, so an empty typesList still shows the
        // header row.
        return typesList.size() + 1;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == VIEW_TYPE_HEADER) {
            View view = LayoutInflater.from(context).inflate(R.layout.list_item_gold_header, parent, false);
            return new HeaderViewHolder(view);
        } else {
            View view = LayoutInflater.from(context).inflate(R.layout.list_item_gold, parent, false);
            return new ItemViewHolder(view);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        int totalItems = getItemCount();
        // When parentHeight is still 0, sizing is skipped and rows keep their layout heights and text
        // sizes.
        float newTextSize = 0;
        if (parentHeight > 0 && totalItems > 0) {
            // The height is split evenly and the last row takes the remainder, so the rows fill
            // parentHeight exactly. Example: 1000 px over 6 rows gives 166 px each to rows 0 to 4
            // and 1000 − 166 × 5 = 170 px to the last row.
            int baseHeight = parentHeight / totalItems;
            int finalHeight = (position == (totalItems - 1)) ? (parentHeight - (baseHeight * (totalItems - 1))) : baseHeight;

            // The existing LayoutParams are changed and set again so the view relayouts, and a
            // recycled holder always gets its height reset here.
            ViewGroup.LayoutParams layoutParams = holder.itemView.getLayoutParams();
            layoutParams.height = finalHeight;
            holder.itemView.setLayoutParams(layoutParams);

            // Text takes a quarter of the row height in pixels, scaled by the multiplier; a 166 px
            // row with multiplier 1.2 gives 41.5 × 1.2 = 49.8 px.
            float baseTextSize = finalHeight * 0.25f;
            newTextSize = baseTextSize * textSizeMultiplier;
        }

        if (holder.getItemViewType() == VIEW_TYPE_HEADER) {
            HeaderViewHolder headerHolder = (HeaderViewHolder) holder;

            // Apply new text size
            if (parentHeight > 0) {
                // COMPLEX_UNIT_PX is needed because newTextSize is already in pixels; the default
                // unit would treat it as sp and scale it a second time.
                headerHolder.tvLoaiVang.setTextSize(TypedValue.COMPLEX_UNIT_PX, newTextSize);
                headerHolder.tvMuaVao.setTextSize(TypedValue.COMPLEX_UNIT_PX, newTextSize);
                headerHolder.tvBanRa.setTextSize(TypedValue.COMPLEX_UNIT_PX, newTextSize);
            }

            // Sử dụng background gradient và màu đã chọn
            applyDynamicLuxuryEffect(headerHolder.itemView, R.drawable.header_gradient_background, tableHeaderBackgroundColor);
            headerHolder.tvLoaiVang.setTextColor(tableHeaderTextColor);
            headerHolder.tvMuaVao.setTextColor(tableHeaderTextColor);
            headerHolder.tvBanRa.setTextColor(tableHeaderTextColor);

        } else {
            // Shift by one because adapter position 0 is the header.
            int dataPosition = position - 1;
            ItemViewHolder itemHolder = (ItemViewHolder) holder;
            if (parentHeight > 0) {
                itemHolder.etGoldType.setTextSize(TypedValue.COMPLEX_UNIT_PX, newTextSize);
                itemHolder.etBuyPrice.setTextSize(TypedValue.COMPLEX_UNIT_PX, newTextSize);
                itemHolder.etSellPrice.setTextSize(TypedValue.COMPLEX_UNIT_PX, newTextSize);
            }

            itemHolder.etGoldType.setText(typesList.get(dataPosition));
            itemHolder.etBuyPrice.setText(formatter.format(buyList.get(dataPosition)));
            itemHolder.etSellPrice.setText(formatter.format(sellList.get(dataPosition)));

            // Sử dụng background gradient và màu đã chọn
            applyDynamicLuxuryEffect(itemHolder.itemView, R.drawable.item_gradient_background, tableBodyBackgroundColor);
            itemHolder.etGoldType.setTextColor(tableBodyTextColor);
            itemHolder.etBuyPrice.setTextColor(tableBodyTextColor);
            itemHolder.etSellPrice.setTextColor(tableBodyTextColor);

            // Listeners are rebound on every bind, so a recycled holder writes to the row it now
            // shows. The type code picks the target list: 1 for the name, 2 for buy and 3 for
            // sell.
            setupEditText(itemHolder.etGoldType, dataPosition, 1);
            setupEditText(itemHolder.etBuyPrice, dataPosition, 2);
            setupEditText(itemHolder.etSellPrice, dataPosition, 3);
        }
    }

    /**
     * Áp dụng hiệu ứng gradient và màu cơ bản động lên một view.
     * @param view View cần áp dụng hiệu ứng.
     * @param drawableResId Tài nguyên drawable gradient (header_gradient_background hoặc item_gradient_background).
     * @param baseColor Màu cơ bản người dùng đã chọn cho các thành phần gradient.
     */
    private void applyDynamicLuxuryEffect(View view, int drawableResId, int baseColor) {
        try {
            // 1. Tải drawable gradient từ tài nguyên
            Drawable gradientDrawable = ContextCompat.getDrawable(context, drawableResId);
            // Anything other than a LayerDrawable, including null, falls back to a solid
            // background color.
            if (!(gradientDrawable instanceof LayerDrawable)) {
                // Nếu không phải là LayerDrawable, đặt màu nền đơn giản
                view.setBackgroundColor(baseColor);
                return;
            }

            // mutate gives this view its own drawable state, so recoloring it does not change the
            // drawable that other rows load from the same resource.
            LayerDrawable layerDrawable = (LayerDrawable) gradientDrawable.mutate();

            // 2. Tính toán các biến thể màu
            // Màu tối hơn (dùng cho stop 3 của gradient)
            int darkerColor = adjustBrightness(baseColor, 0.8f);
            // Màu sáng hơn (dùng cho stop 1 của gradient)
            int lighterColor = adjustBrightness(baseColor, 1.1f);

            // 3. Tô màu động các thành phần của gradient dựa trên màu cơ bản đã chọn
            for (int i = 0; i < layerDrawable.getNumberOfLayers(); i++) {
                Drawable layer = layerDrawable.getDrawable(i);
                // Only GradientDrawable layers are recolored; any other layer keeps the colors
                // from its resource.
                if (layer instanceof GradientDrawable) {
                    GradientDrawable gd = (GradientDrawable) layer;

                    // Áp dụng màu gradient động: lighter -> base -> darker
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        // Stops run from brighter to darker, while gradient direction and shape
                        // still come from the resource.
                        int[] colors = {lighterColor, baseColor, darkerColor}; // Gradient 3 màu
                        gd.setColors(colors);
                    } else {
                        // Cho API cũ hơn, dùng màu cơ bản
                        gd.setColor(baseColor);
                    }
                }
            }

            // 4. Đặt background
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                view.setBackground(layerDrawable);
            } else {
                view.setBackgroundDrawable(layerDrawable);
            }

        } catch (Exception e) {
            // Lớp dự phòng: Đặt màu nền cơ bản nếu gặp lỗi tải drawable
            view.setBackgroundColor(baseColor);
        }
    }

    /**
     * Điều chỉnh độ sáng màu theo hệ số (nhỏ hơn 1 làm tối, lớn hơn 1 làm sáng).
     */
    private int adjustBrightness(int color, float factor) {
        // HSV is used so that only brightness changes while hue and saturation stay the same.
        // Example: a color with V 0.95 becomes 1.045 for factor 1.1, clamped to 1.0, and 0.76 for
        // factor 0.8.
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        hsv[2] *= factor; // Nhân giá trị Value (độ sáng) với hệ số
        hsv[2] = Math.max(0.0f, Math.min(1.0f, hsv[2])); // Đảm bảo giá trị nằm trong khoảng hợp lệ
        return Color.HSVToColor(hsv);
    }

    private void setupEditText(EditText et, int position, int type) {
        // Work happens only on focus loss, so the field is never reformatted while the user is
        // still typing.
        et.setOnFocusChangeListener((v, hasFocus) -> {
            if (!hasFocus) {
                String value = et.getText().toString();
                if (type == 1) {
                    // Names are stored exactly as typed, with no trimming or checks.
                    typesList.set(position, value);
                } else {
                    try {
                        // Dots and commas are both stripped, so either grouping style parses; for
                        // example, 7.850.000 and 7,850,000 both give 7850000. Empty, non-numeric
                        // or overflowing text throws, which leaves both the list and the typed
                        // text unchanged.
                        long number = Long.parseLong(value.replaceAll("[.,]", ""));
                        if (type == 2) buyList.set(position, number);
                        else sellList.set(position, number);
                        // Rewrites the field in grouped form so it matches what onBindViewHolder
                        // displays.
                        et.setText(formatter.format(number));
                    } catch (Exception e) {
                    }
                }
                // The listener is called on every focus loss, even when the value is unchanged or
                // failed to parse.
                if (dataChangeListener != null) dataChangeListener.onDataChanged();
            }
        });
    }
}
