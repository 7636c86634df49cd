/*
 * Tests the price table inside a running board. The checks cover typed cells being parsed,
 * regrouped with dots and written to the gold_data preference, and the list height being split
 * across the header and one row per type. They also cover the header and body base colours and the
 * gold divider lines from config, plus the text size following headerHeight and tableFontSize
 * after a poll.
 */
package com.dravitix.tablegoldprice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.Test;

public class GoldPriceAdapterTest extends ActivityHarness {

    /**
     * Four types plus the header row give five rows in the list.
     */
    static final String TABLE = "{'types':['SJC','NHẪN','18K','TRẮNG'],'buy':[100,2,3,4],'sell':[200,2,3,4],"
            + "'config':{'tableHeaderBg':'#112233','tableBodyBg':'#445566'}}";

    static EditText cell(MainActivity board, int position, int id) {
        RecyclerView list = board.findViewById(R.id.gold_price_list);
        // Position 0 is the header, so type i is at position i + 1. Only rows that are laid out
        // can be found.
        return list.getLayoutManager().findViewByPosition(position).findViewById(id);
    }

    /** Types into a cell and leaves it. */
    static void edit(EditText cell, String text) {
        cell.requestFocus();
        cell.setText(text);
        cell.clearFocus();
    }

    JSONObject saved() throws Exception {
        return new JSONObject(prefs().getString("gold_data", null));
    }

    static int baseColour(View row) {
        return ((GradientDrawable) ((LayerDrawable) row.getBackground()).getDrawable(0)).getColors()[1];
    }

    @Test
    public void aPriceTypedIntoACellIsTakenRegroupedAndSaved() throws Exception {
        answer = TABLE;
        MainActivity board = open().get();
        EditText buy = cell(board, 1, R.id.etBuyPrice);
        edit(buy, "1234567");
        // The digits are regrouped in threes with dots, so 1234567 shows as 1.234.567 and is saved
        // as the number 1234567.
        assertEquals("1.234.567", buy.getText().toString());
        assertEquals(1234567, saved().getJSONArray("buy").getLong(0));
    }

    @Test
    public void separatorsAreDroppedANonNumberKeepsTheOldPriceAndANameIsSaved() throws Exception {
        answer = TABLE;
        MainActivity board = open().get();
        // Both the comma and the dot are dropped from "1,234.567", leaving 1234567.
        edit(cell(board, 1, R.id.etSellPrice), "1,234.567");
        assertEquals("1.234.567", cell(board, 1, R.id.etSellPrice).getText().toString());
        // "abc" is not a number, so the saved buy price stays at 100.
        edit(cell(board, 1, R.id.etBuyPrice), "abc");
        edit(cell(board, 2, R.id.etGoldType), "NHẪN TRÒN");
        JSONObject saved = saved();
        assertEquals(1234567, saved.getJSONArray("sell").getLong(0));
        assertEquals(100, saved.getJSONArray("buy").getLong(0));
        assertEquals("NHẪN TRÒN", saved.getJSONArray("types").getString(1));
    }

    @Test
    public void rowsShareTheListHeightInTheirColoursBetweenGoldLines() {
        answer = TABLE;
        MainActivity board = open().get();
        RecyclerView list = board.findViewById(R.id.gold_price_list);
        int height = list.getHeight();
        // Four rows get height / 5 each and the last row takes the remainder. For example, 402 px
        // gives 80, 80, 80, 80 and 82.
        int base = height / 5;
        // This makes sure the remainder case is really exercised.
        assertTrue(height % 5 != 0);
        for (int i = 0; i < 5; i++) assertEquals(i < 4 ? base : height - 4 * base, list.getChildAt(i).getHeight());
        // Text is a quarter of the row height, so an 80 px row gives 20 px text in both the body
        // cells and the header.
        assertEquals(base * 0.25f, cell(board, 1, R.id.etGoldType).getTextSize(), 0.01);
        assertEquals(base * 0.25f, ((TextView) list.getChildAt(0).findViewById(R.id.tv_loai_vang)).getTextSize(), 0.01);
        assertEquals(0xFF112233, baseColour(list.getChildAt(0)));
        assertEquals(0xFF445566, baseColour(list.getChildAt(1)));

        Frame frame = new Frame(list.getWidth(), height);
        list.draw(frame);
        float width = list.getWidth();
        // The gold lines are the bottoms of rows 0 to 3, with none under the last row, plus two
        // column dividers at 1.2/3.2 and 2.2/3.2 of the width. For example, a 672 px width puts
        // them at 252 and 462.
        float[][] gold = frame.lines.stream().filter(l -> l[4] == 0xFFFFD700).toArray(float[][]::new);
        assertEquals(6, gold.length);
        for (int i = 0; i < 4; i++) assertEquals(list.getChildAt(i).getBottom(), gold[i][1], 0);
        assertEquals(width * 1.2f / 3.2f, gold[4][0], 0.01);
        assertEquals(width * 2.2f / 3.2f, gold[5][0], 0.01);

        // A row bound while the list has no height yet keeps its layout's sizes and shows its prices.
        GoldPriceAdapter adapter = (GoldPriceAdapter) list.getAdapter();
        // A parent height of 0 makes a bound row keep its layout's sizes. A price below 1000, such
        // as 100, shows without a dot.
        adapter.updateParentHeight(0);
        RecyclerView.ViewHolder row = adapter.createViewHolder(list, 1);
        adapter.bindViewHolder(row, 1);
        EditText buy = row.itemView.findViewById(R.id.etBuyPrice);
        assertEquals("100", buy.getText().toString());
        assertTrue(buy.getTextSize() > 0);
    }

    @Test
    public void rowsRefitAHeaderHeightAndTextFollowsTheFontSizeFromTheBackend() {
        answer = TABLE;
        MainActivity board = open().get();
        // The next poll brings a header height of 0.4 and a font scale of 1.5 together.
        answer = TABLE.replace("'config':{", "'config':{'headerHeight':0.4,'tableFontSize':1.5,");
        poll();
        RecyclerView list = board.findViewById(R.id.gold_price_list);
        int rowHeight = list.getHeight() / 5;
        assertEquals(board.findViewById(android.R.id.content).getHeight() * 0.52f, list.getHeight(), 2);
        assertEquals(rowHeight, list.getChildAt(1).getHeight());
        // The expected size is the row height × 0.25 × 1.5; for example, a 60 px row gives 22.5 px
        // text.
        assertEquals(rowHeight * 0.25f * 1.5f, cell(board, 1, R.id.etBuyPrice).getTextSize(), 0.01);
    }
}
