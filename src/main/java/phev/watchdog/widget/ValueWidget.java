/*
 * Drives a group of TextViews found by tag under a root view, showing one of several configured
 * readings at a time. Each reading is an Item holding a formula, unit, label and format options,
 * and a ListIterator marks the current one as the item just before its position. Callers first add
 * items, then feed numbers through setVariables or setVariablesFromStrings, which bind them as
 * var0, var1 and so on in the Evaluator and redraw. select and the click handler installed with
 * the first item move the cursor to another reading. updateDisplay rounds, range-checks and
 * formats the current formula's result into the views.
 */
package phev.watchdog.widget;

import android.view.View;
import android.widget.TextView;

import app.model.StringTriple;

import app.core.stats.Evaluator;

import app.util.DebugLogger;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.ListIterator;

public class ValueWidget {

    static {
        // Runs a single time when the class is initialized, not once per widget.
        DebugLogger.getInstance();
    }

    /**
     * Tag of the value TextView; the label and unit views are looked up with this tag plus _label
     * and _unit.
     */
    private String tag;
    private View rootView;
    /**
     * Bounds applied to the rounded reading; a reading outside them makes the value view show a
     * dash.
     */
    private Double minValue, maxValue;
    /**
     * shrinkFactor reduces the font size per character of the displayed text; baseTextSize is the
     * value view's text size read by the longer constructors, and stays 0 with the first one.
     */
    private float shrinkFactor = 0, baseTextSize = 0;
    /**
     * Readings whose absolute value reaches this limit lose their decimals; the default
     * Integer.MAX_VALUE keeps decimals for nearly all readings.
     */
    private int overflowLimit = Integer.MAX_VALUE;
    /**
     * When true, adding the first item attaches a click handler that cycles through the readings.
     */
    private boolean clickable = true;
    /**
     * Fallback label text used when the current item has no label.
     */
    private String defaultText = null;
    private List<Item> items = new ArrayList<Item>();
    /**
     * All insertions go through this iterator, since changing items directly would make it throw
     * ConcurrentModificationException on its next use.
     */
    private ListIterator cursor = items.listIterator();
    private Evaluator evaluator = new Evaluator();
    /**
     * Inputs to the formulas, bound in order as var0, var1 and so on; select redraws only once
     * this list is non-empty.
     */
    private List<Double> variables = new ArrayList<Double>();


    /**
     * Leaves overflowLimit at its default, clickable true and baseTextSize at 0, and does not
     * touch the views.
     */
    public ValueWidget(View root, String tag, double minValue, double maxValue) {
        rootView = root;
        this.tag = tag;
        this.minValue = new Double(minValue);
        this.maxValue = new Double(maxValue);
    }

    /**
     * Reads the value view's current text size as the base for shrinking, so a TextView with this
     * tag must already exist under root.
     */
    public ValueWidget(View root, String tag, double minValue, double maxValue, int overflowLimit) {
        rootView = root;
        this.tag = tag;
        this.minValue = new Double(minValue);
        this.maxValue = new Double(maxValue);
        this.overflowLimit = overflowLimit;
        baseTextSize = ((TextView)rootView.findViewWithTag(tag)).getTextSize();
    }

    /**
     * Same as the previous constructor, plus control over whether the first added item installs
     * the click handler.
     */
    public ValueWidget(View root, String tag, double minValue, double maxValue, int overflowLimit, boolean clickable) {
        rootView = root;
        this.tag = tag;
        this.minValue = new Double(minValue);
        this.maxValue = new Double(maxValue);
        this.overflowLimit = overflowLimit;
        this.clickable = clickable;
        baseTextSize = ((TextView)rootView.findViewWithTag(tag)).getTextSize();
    }

    // Returns the item just before the cursor; when the cursor is at the start,
    // it is moved to the end and the last item is returned.
    private Item currentItem() {
        Item item = null;
        // With an empty list neither branch finds an item and null is returned.
        if(cursor!=null) {
            if (cursor.hasPrevious()) {
                item = (Item) cursor.previous();
                // Stepping forward again restores the position, so reading the current item does
                // not move the cursor.
                cursor.next();
            } else {
                // Walking to the end also leaves the cursor after the last item, so the wrap
                // persists for later calls.
                while (cursor.hasNext()) {
                    item = (Item) cursor.next();
                }
            }
        }
        return item;
    }

    /**
     * Unlabeled, non-duration reading with the unit after the number.
     */
    public void addValue(String unit, String formula, int decimals, boolean signed) {
        addValueFull(unit, formula,null,decimals,signed,false,false);
    }

    public void addValueWithLabel(String unit, String formula, String label, int decimals, boolean signed) {
        addValueFull(unit, formula, label, decimals, signed, false, false);
    }

    /**
     * Inserting through the cursor places the new item just before it, making it the current
     * reading; for example, after adding A then B the list is A, B and B is current.
     */
    public void addValueFull(String unit, String formula, String label, int decimals, boolean signed, boolean unitFirst, boolean duration) {
        cursor.add(new Item(unit, formula, label, decimals, signed, unitFirst ,duration));
        // The listener is attached only once, when the list goes from empty to one item, and only
        // if clickable; the rebuilt iterator is stepped past that first item so it is current.
        if(items.size()==1 && clickable) {
            cursor = items.listIterator();
            cursor.next();
            ((TextView) rootView.findViewWithTag(tag)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Advances to the next reading, then announces the new current reading's tag,
                    // label and unit on the default EventBus.
                    select(null);
                    EventBus.getDefault().post(new StringTriple(tag,getLabel(),getUnit()));
                }
            });
        }
    }

    /**
     * Zero decimals, no sign, unit after the number; duration true formats the result as
     * hours:minutes:seconds.
     */
    public void addValueWithUnit(String unit, String formula, String label, boolean duration) {
        addValueFull(unit, formula, label, 0, false, false, duration);
    }

    /**
     * With null, advances one item and wraps from the last back to the first; otherwise looks up
     * an item by key.
     */
    public void select(String selection) {
        if(selection==null) {
            // If no name is specified, just toggle...
            if(!cursor.hasNext()) {
                // At the end, restart so the next step lands on the first item; for example, with
                // items A, B, C and C current, the call moves to A.
                cursor = items.listIterator();
            }
            if(cursor.hasNext())
                cursor.next();
        } else {
            // Otherwise, search the list until selection is found...
            String label = "";
            // A selection of the form label|unit carries both parts; a plain selection is compared
            // as a bare unit against items without a label.
            if (selection.indexOf("|") >= 0) {
                // The -1 limit keeps a trailing empty part, so Speed| still yields parts[1] as an
                // empty unit instead of a one-element array.
                String[] parts = selection.split("\\|", -1);
                label = parts[0];
                selection = parts[1];
            }
            cursor = items.listIterator();
            while (cursor.hasNext() && !(((Item) cursor.next())).getKey().equals((label.equals("") ? "" : label + "|") + selection)) ;
        }
        // Reposition the cursor; the returned Item is not needed here.
        currentItem();
        if(variables.size()>0)
            updateDisplay();
    }

    /**
     * Throws NullPointerException when no item has been added, since currentItem then returns
     * null.
     */
    public String getLabel() {
        return currentItem().getLabel();
    }

    public TextView getLabelView() {
        // Returns null if root has no view tagged with the tag plus _label; updateDisplay then
        // skips the label.
        return (TextView)rootView.findViewWithTag(tag + "_label");
    }

    /**
     * Same empty-list rule as getLabel.
     */
    public String getUnit() {
        return currentItem().getUnit();
    }

    public TextView getUnitView() {
        // A null unit view makes updateDisplay put the unit inside the value text.
        return (TextView)rootView.findViewWithTag(tag + "_unit");
    }

    public TextView getValueView() {
        return (TextView)rootView.findViewWithTag(tag);
    }

    /**
     * Label and unit are written before the range check, so they change even when the value ends
     * up shown as a dash.
     */
    public void updateDisplay() {
        if(cursor!=null) {
            double value, pow;
            String textValue;
            Item item = currentItem();
            TextView valueView, labelView, unitView;

            valueView = getValueView();
            labelView = getLabelView();
            unitView = getUnitView();
            String noData = (defaultText != null) ? defaultText : null;
            // Items without a label fall back to defaultText; if that is also null the label view
            // keeps its previous text.
            String label = (item.getLabel() != null) ? item.getLabel() : noData;
            // Text is set only when it differs, skipping redundant setText calls.
            if (labelView != null && label != null && !labelView.getText().equals(label))
                labelView.setText(label);
            if (unitView != null && !unitView.getText().equals(item.getUnit()))
                unitView.setText(item.getUnit());

            // Prepare evaluation of the formula...
            pow = Math.pow(10.0,item.getDecimals());
            // Each variable is bound as var plus its position, so formulas refer to the first
            // input as var0, the second as var1 and so on.
            int index = 0;
            for(Double variable : variables) {
                evaluator.setVariable("var" + String.valueOf(index),variable);
                index++;
            }
            double evaluation = evaluator.evaluate(item.getExpression());
            // Large readings are rounded to whole numbers: with 2 decimals and overflowLimit 1000,
            // 1234.567 shows as 1235, while 12.3456 keeps pow 100 and shows 12.35. Infinite
            // results become 0 instead of being rounded.
            if(Math.abs(evaluation) >= overflowLimit)
                pow = 1.0;

            // Evaluate the expression (rounded to the item's decimals)...
            value = !Double.isInfinite(evaluation) ? Math.round(evaluator.evaluate(item.getExpression()) * pow) / pow : 0;

            // Check the constraints on minimum and maximum values...
            if (minValue != null && value < minValue) {
                // An out-of-range value returns before formatting and font shrinking.
                valueView.setText("-");
                return;
            } else if (maxValue != null && value > maxValue) {
                valueView.setText("-");
                return;
            }

            // Finally, format the value with the units...
            if (item.isDuration()) {
                // Treats the value as milliseconds: 3723000 gives 01:02:03; hours are not wrapped,
                // so 90000000 gives 25:00:00.
                textValue = String.format("%02d:%02d:%02d", (int) value / 3600000, (int) value / 60000 % 60, (int) value / 1000 % 60);
            } else {
                String plusSign = "";
                // Only strictly positive values get a plus sign; zero and negatives are left as
                // they are.
                if (item.isSigned() && value > 0)
                    plusSign = "+";
                // Whole numbers print without a decimal point; the unit is inlined only when there
                // is no separate unit view, before or after according to unitBefore. For example,
                // 12.0 with unit V prints 12V.
                if (value == (int)value) {
                    textValue = (unitView == null && item.isUnitBefore() ? item.getUnit() : "") +
                            String.format(plusSign + "%d", (int) value) +
                            (unitView == null && !item.isUnitBefore() ? item.getUnit() : "");
                } else {
                    // Fractional values use Double's own text form; for example, 12.5 with unit V
                    // and unitBefore false prints 12.5V.
                    textValue = (unitView == null && item.isUnitBefore() ? item.getUnit() : "") +
                            String.format(plusSign + "%s", value) +
                            (unitView == null && !item.isUnitBefore() ? item.getUnit() : "");
                }
            }

            // Shrink the font size with the text length
            // if the shrinkFactor is greater than zero.
            if (shrinkFactor > 0)
                valueView.setTextSize(baseTextSize * (1.f - shrinkFactor * textValue.length()));

            // Pass the new text to the text view...
            valueView.setText(textValue);
        }
    }

    /**
     * Replaces the inputs with a fixed-size list view of the given array and redraws at once, so
     * at least one item must already exist.
     */
    public void setVariables(Double[] variables) {
        this.variables = Arrays.asList(variables);
        updateDisplay();
    }

    public void setVariablesFromStrings(String[] variables) {
        // A null array or entry, or text Double.valueOf cannot parse, ends the call silently;
        // parsing finishes before setVariables, so a bad entry leaves the previous inputs and
        // display untouched.
        try {
            Double[] doubleArray = new Double[variables.length];
            int i = 0;
            for(String string : variables) {
                doubleArray[i++] = Double.valueOf(string);
            }
            setVariables(doubleArray);
        } catch(NumberFormatException|NullPointerException e) {

        }
    }

    /**
     * One configured reading: its formula, unit, optional label and formatting flags, fixed at
     * construction.
     */
    private class Item {
        String expression, label, unit;
        boolean duration;
        int decimals;
        boolean signed, unitBefore;

        public Item(String unit, String formula, String label, int decimals, boolean signed, boolean unitFirst, boolean duration) {
            this.unit = unit;
            this.expression = formula;
            this.label = label;
            this.duration = duration;
            this.signed = signed;
            this.unitBefore = unitFirst;
            this.decimals = decimals;
        }

        public String getExpression() {
            return expression;
        }

        /**
         * Key compared by select: label|unit when a label is set, else the unit alone, such as
         * Speed|km/h or km/h.
         */
        public String getKey() {
            return (label!=null?label+"|":"") + getUnit();
        }

        public boolean isDuration() {
            return duration;
        }

        public String getLabel() {
            return label;
        }

        public int getDecimals() {
            return decimals;
        }

        public boolean isUnitBefore() {
            return unitBefore;
        }

        public boolean isSigned() {
            return signed;
        }

        public String getUnit() {
            return unit;
        }
    }

}
