/*
 * Binds the activity_box_connect layout, a ScrollView holding an IP input, a connect button, two
 * LinearLayout lists and three status text views. inflate builds the tree, attaches it if asked,
 * then delegates to bind, which resolves seven ids one after another and stops at the first gap. A
 * successful bind yields a binding whose every field is non-null; otherwise a NullPointerException
 * carries the missing view's resource name.
 */
package com.elsavik.link.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.elsavik.link.R;

public final class ActivityBoxConnectBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final Button btnConnect;

  @NonNull
  public final EditText inputIp;

  @NonNull
  public final LinearLayout listBleBoxes;

  @NonNull
  public final LinearLayout listBoxes;

  @NonNull
  public final TextView tvBleStatus;

  @NonNull
  public final TextView tvConnectStatus;

  @NonNull
  public final TextView tvSearching;

  private ActivityBoxConnectBinding(@NonNull ScrollView rootView, @NonNull Button btnConnect,
      @NonNull EditText inputIp, @NonNull LinearLayout listBleBoxes, @NonNull LinearLayout listBoxes,
      @NonNull TextView tvBleStatus, @NonNull TextView tvConnectStatus,
      @NonNull TextView tvSearching) {
    this.rootView = rootView;
    this.btnConnect = btnConnect;
    this.inputIp = inputIp;
    this.listBleBoxes = listBleBoxes;
    this.listBoxes = listBoxes;
    this.tvBleStatus = tvBleStatus;
    this.tvConnectStatus = tvConnectStatus;
    this.tvSearching = tvSearching;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityBoxConnectBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with a null parent and no attaching, so the returned root stands alone until a
    // caller adds it somewhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityBoxConnectBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent lets it supply layout parameters for the root, while false keeps the inflater
    // from adding the root and returning the parent in its place.
    View root = inflater.inflate(R.layout.activity_box_connect, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityBoxConnectBinding bind(@NonNull View rootView) {
    // Each missing view breaks out with its id, which is reported below.
    int id;
    // The lookup order here decides which id is reported when several views are absent: if inputIp
    // and tvSearching are both missing, only inputIp is named.
    missingId: {
      id = R.id.btnConnect;
      Button btnConnect = ViewBindings.findChildViewById(rootView, id);
      if (btnConnect == null) {
        break missingId;
      }

      id = R.id.inputIp;
      EditText inputIp = ViewBindings.findChildViewById(rootView, id);
      if (inputIp == null) {
        break missingId;
      }

      id = R.id.listBleBoxes;
      LinearLayout listBleBoxes = ViewBindings.findChildViewById(rootView, id);
      if (listBleBoxes == null) {
        break missingId;
      }

      id = R.id.listBoxes;
      LinearLayout listBoxes = ViewBindings.findChildViewById(rootView, id);
      if (listBoxes == null) {
        break missingId;
      }

      id = R.id.tvBleStatus;
      TextView tvBleStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvBleStatus == null) {
        break missingId;
      }

      id = R.id.tvConnectStatus;
      TextView tvConnectStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvConnectStatus == null) {
        break missingId;
      }

      id = R.id.tvSearching;
      TextView tvSearching = ViewBindings.findChildViewById(rootView, id);
      if (tvSearching == null) {
        break missingId;
      }

      // All seven locals are non-null at this point; the cast requires the passed view to be the
      // layout's ScrollView root.
      return new ActivityBoxConnectBinding((ScrollView) rootView, btnConnect, inputIp, listBleBoxes,
          listBoxes, tvBleStatus, tvConnectStatus, tvSearching);
    }
    // id holds the value set just before the failed lookup, since each break leaves it unchanged.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
