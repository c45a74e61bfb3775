/*
 * Holds typed references for one chart item: a SeriesChartView plus title, range and legend text
 * views inside a LinearLayout root. inflate builds the tree from R.layout.item_chart and hands it
 * to bind, which checks all four children before the private constructor runs.
 */
package com.elsavik.link.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.elsavik.link.R;
import com.elsavik.link.box.ui.SeriesChartView;

@SuppressWarnings("all")
public final class ItemChartBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Typed as the app's own chart view class. A view of another class under this ID throws a
   * ClassCastException at the assignment in bind.
   */
  @NonNull
  public final SeriesChartView chart;

  @NonNull
  public final TextView tvChartRange;

  @NonNull
  public final TextView tvChartTitle;

  @NonNull
  public final TextView tvLegend;

  private ItemChartBinding(@NonNull LinearLayout rootView, @NonNull SeriesChartView chart,
      @NonNull TextView tvChartRange, @NonNull TextView tvChartTitle, @NonNull TextView tvLegend) {
    this.rootView = rootView;
    this.chart = chart;
    this.tvChartRange = tvChartRange;
    this.tvChartTitle = tvChartTitle;
    this.tvLegend = tvLegend;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemChartBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemChartBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated unattached, then added to the parent only on request. A null parent with
    // attachToParent true fails in addView.
    View root = inflater.inflate(R.layout.item_chart, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemChartBinding bind(@NonNull View rootView) {
    // Stops at the first missing child view and reports its ID.
    int id;
    // The chart is looked up first, so if the chart and any text view are both missing, the error
    // names chart.
    missingId: {
      id = R.id.chart;
      SeriesChartView chart = ViewBindings.findChildViewById(rootView, id);
      if (chart == null) {
        break missingId;
      }

      id = R.id.tvChartRange;
      TextView tvChartRange = ViewBindings.findChildViewById(rootView, id);
      if (tvChartRange == null) {
        break missingId;
      }

      id = R.id.tvChartTitle;
      TextView tvChartTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvChartTitle == null) {
        break missingId;
      }

      id = R.id.tvLegend;
      TextView tvLegend = ViewBindings.findChildViewById(rootView, id);
      if (tvLegend == null) {
        break missingId;
      }

      // The cast requires a LinearLayout root and throws a ClassCastException otherwise.
      return new ItemChartBinding((LinearLayout) rootView, chart, tvChartRange, tvChartTitle,
          tvLegend);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
