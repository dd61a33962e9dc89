/*
 * Looks up 36 child views of the activity_main layout by resource ID and keeps each as a typed,
 * final public field, so callers use the views directly instead of searching the tree. Either
 * inflate overload builds the tree from R.layout.activity_main and passes its root to bind. bind
 * checks every ID in a fixed order and then builds the object through the private constructor, or
 * it throws naming the first ID it could not find. Each instance is tied to one view tree for its
 * whole life, because every reference is set once at construction.
 */
package com.garmelio.truck.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.garmelio.truck.R;

/**
 * Instances can only come from inflate or bind, because the constructor is private; that keeps the
 * rule that no field is ever null.
 */
public final class ActivityMainBinding implements ViewBinding {
  /**
   * Returned by getRoot. bind casts the view it receives to LinearLayout before storing it here.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton about;

  @NonNull
  public final MaterialButton battery;

  @NonNull
  public final MaterialButton connect;

  @NonNull
  public final TextView detail;

  @NonNull
  public final TextView gps;

  @NonNull
  public final MaterialButton imok;

  @NonNull
  public final TextView laundry;

  @NonNull
  public final ImageView logo;

  @NonNull
  public final TextView offBanner;

  @NonNull
  public final MaterialButton offChange;

  @NonNull
  public final MaterialButton offDocs;

  @NonNull
  public final MaterialButton offEnd;

  @NonNull
  public final LinearLayout offNames;

  /**
   * offPin and offPinWrap are separate fields looked up by their own IDs; bind does not derive one
   * from the other.
   */
  @NonNull
  public final TextInputEditText offPin;

  @NonNull
  public final TextInputLayout offPinWrap;

  @NonNull
  public final TextView offQueued;

  @NonNull
  public final TextView offRun;

  @NonNull
  public final MaterialButton offSignIn;

  @NonNull
  public final MaterialButton offSignOut;

  @NonNull
  public final MaterialButton offStopDone;

  @NonNull
  public final TextView offWho;

  @NonNull
  public final LinearLayout offline;

  @NonNull
  public final LinearLayout okwrap;

  @NonNull
  public final LinearLayout panel;

  @NonNull
  public final MaterialButton reload;

  @NonNull
  public final MaterialButton retry;

  @NonNull
  public final MaterialButton scan;

  @NonNull
  public final ScrollView setup;

  @NonNull
  public final TextView state;

  @NonNull
  public final LinearLayout status;

  @NonNull
  public final TextInputEditText token;

  @NonNull
  public final TextInputEditText url;

  @NonNull
  public final TextView vehicle;

  @NonNull
  public final TextView version;

  @NonNull
  public final WebView web;

  @NonNull
  public final FrameLayout webwrap;

  /**
   * Stores its arguments with no checks of its own; bind only calls it after all 36 lookups have
   * succeeded.
   */
  private ActivityMainBinding(@NonNull LinearLayout rootView, @NonNull MaterialButton about,
      @NonNull MaterialButton battery, @NonNull MaterialButton connect, @NonNull TextView detail,
      @NonNull TextView gps, @NonNull MaterialButton imok, @NonNull TextView laundry,
      @NonNull ImageView logo, @NonNull TextView offBanner, @NonNull MaterialButton offChange,
      @NonNull MaterialButton offDocs, @NonNull MaterialButton offEnd,
      @NonNull LinearLayout offNames, @NonNull TextInputEditText offPin,
      @NonNull TextInputLayout offPinWrap, @NonNull TextView offQueued, @NonNull TextView offRun,
      @NonNull MaterialButton offSignIn, @NonNull MaterialButton offSignOut,
      @NonNull MaterialButton offStopDone, @NonNull TextView offWho,
      @NonNull LinearLayout offline, @NonNull LinearLayout okwrap, @NonNull LinearLayout panel,
      @NonNull MaterialButton reload, @NonNull MaterialButton retry, @NonNull MaterialButton scan,
      @NonNull ScrollView setup, @NonNull TextView state, @NonNull LinearLayout status,
      @NonNull TextInputEditText token, @NonNull TextInputEditText url, @NonNull TextView vehicle,
      @NonNull TextView version, @NonNull WebView web, @NonNull FrameLayout webwrap) {
    this.rootView = rootView;
    this.about = about;
    this.battery = battery;
    this.connect = connect;
    this.detail = detail;
    this.gps = gps;
    this.imok = imok;
    this.laundry = laundry;
    this.logo = logo;
    this.offBanner = offBanner;
    this.offChange = offChange;
    this.offDocs = offDocs;
    this.offEnd = offEnd;
    this.offNames = offNames;
    this.offPin = offPin;
    this.offPinWrap = offPinWrap;
    this.offQueued = offQueued;
    this.offRun = offRun;
    this.offSignIn = offSignIn;
    this.offSignOut = offSignOut;
    this.offStopDone = offStopDone;
    this.offWho = offWho;
    this.offline = offline;
    this.okwrap = okwrap;
    this.panel = panel;
    this.reload = reload;
    this.retry = retry;
    this.scan = scan;
    this.setup = setup;
    this.state = state;
    this.status = status;
    this.token = token;
    this.url = url;
    this.vehicle = vehicle;
    this.version = version;
    this.web = web;
    this.webwrap = webwrap;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    // Hands back the same view that was given to bind, as the ViewBinding interface requires.
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with a null parent and no attachment, so the tree comes back standalone.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false is always passed here, so LayoutInflater.inflate returns the layout's own root rather
    // than the parent. The parent only supplies layout parameters, and the attach step below is
    // done by hand.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      // Attachment happens after inflation, so the root handed to bind is the layout root and not
      // the parent.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // Holds the ID being searched at each step, so the code after the labelled block can report
    // which lookup failed.
    int id;
    // Each break in this block jumps past the return to the exception below; the block can only
    // finish normally through its return statement.
    missingId: {
      // For example, if about and battery are found but connect is missing, id still holds
      // R.id.connect when the break runs, and the message names connect. Later IDs are never
      // checked, so the order here decides which ID is reported when several are missing.
      id = R.id.about;
      MaterialButton about = ViewBindings.findChildViewById(rootView, id);
      if (about == null) {
        break missingId;
      }

      id = R.id.battery;
      MaterialButton battery = ViewBindings.findChildViewById(rootView, id);
      if (battery == null) {
        break missingId;
      }

      id = R.id.connect;
      MaterialButton connect = ViewBindings.findChildViewById(rootView, id);
      if (connect == null) {
        break missingId;
      }

      id = R.id.detail;
      // findChildViewById is generic, so the variable's declared type sets the cast. If the view
      // under this ID has a different class, a ClassCastException is thrown here instead of taking
      // the missing-ID path.
      TextView detail = ViewBindings.findChildViewById(rootView, id);
      if (detail == null) {
        break missingId;
      }

      id = R.id.gps;
      TextView gps = ViewBindings.findChildViewById(rootView, id);
      if (gps == null) {
        break missingId;
      }

      id = R.id.imok;
      MaterialButton imok = ViewBindings.findChildViewById(rootView, id);
      if (imok == null) {
        break missingId;
      }

      id = R.id.laundry;
      TextView laundry = ViewBindings.findChildViewById(rootView, id);
      if (laundry == null) {
        break missingId;
      }

      id = R.id.logo;
      ImageView logo = ViewBindings.findChildViewById(rootView, id);
      if (logo == null) {
        break missingId;
      }

      id = R.id.offBanner;
      TextView offBanner = ViewBindings.findChildViewById(rootView, id);
      if (offBanner == null) {
        break missingId;
      }

      id = R.id.offChange;
      MaterialButton offChange = ViewBindings.findChildViewById(rootView, id);
      if (offChange == null) {
        break missingId;
      }

      id = R.id.offDocs;
      MaterialButton offDocs = ViewBindings.findChildViewById(rootView, id);
      if (offDocs == null) {
        break missingId;
      }

      id = R.id.offEnd;
      MaterialButton offEnd = ViewBindings.findChildViewById(rootView, id);
      if (offEnd == null) {
        break missingId;
      }

      id = R.id.offNames;
      LinearLayout offNames = ViewBindings.findChildViewById(rootView, id);
      if (offNames == null) {
        break missingId;
      }

      id = R.id.offPin;
      // A TextInputEditText and its TextInputLayout wrapper are looked up independently, so a
      // layout that keeps only one of them still fails at the missing one.
      TextInputEditText offPin = ViewBindings.findChildViewById(rootView, id);
      if (offPin == null) {
        break missingId;
      }

      id = R.id.offPinWrap;
      TextInputLayout offPinWrap = ViewBindings.findChildViewById(rootView, id);
      if (offPinWrap == null) {
        break missingId;
      }

      id = R.id.offQueued;
      TextView offQueued = ViewBindings.findChildViewById(rootView, id);
      if (offQueued == null) {
        break missingId;
      }

      id = R.id.offRun;
      TextView offRun = ViewBindings.findChildViewById(rootView, id);
      if (offRun == null) {
        break missingId;
      }

      id = R.id.offSignIn;
      MaterialButton offSignIn = ViewBindings.findChildViewById(rootView, id);
      if (offSignIn == null) {
        break missingId;
      }

      id = R.id.offSignOut;
      MaterialButton offSignOut = ViewBindings.findChildViewById(rootView, id);
      if (offSignOut == null) {
        break missingId;
      }

      id = R.id.offStopDone;
      MaterialButton offStopDone = ViewBindings.findChildViewById(rootView, id);
      if (offStopDone == null) {
        break missingId;
      }

      id = R.id.offWho;
      TextView offWho = ViewBindings.findChildViewById(rootView, id);
      if (offWho == null) {
        break missingId;
      }

      id = R.id.offline;
      // IDs are checked in their sorted order: offline comes after offWho because lowercase
      // letters sort after uppercase. When adding a view, its place in this sequence only changes
      // which ID is reported first.
      LinearLayout offline = ViewBindings.findChildViewById(rootView, id);
      if (offline == null) {
        break missingId;
      }

      id = R.id.okwrap;
      LinearLayout okwrap = ViewBindings.findChildViewById(rootView, id);
      if (okwrap == null) {
        break missingId;
      }

      id = R.id.panel;
      LinearLayout panel = ViewBindings.findChildViewById(rootView, id);
      if (panel == null) {
        break missingId;
      }

      id = R.id.reload;
      MaterialButton reload = ViewBindings.findChildViewById(rootView, id);
      if (reload == null) {
        break missingId;
      }

      id = R.id.retry;
      MaterialButton retry = ViewBindings.findChildViewById(rootView, id);
      if (retry == null) {
        break missingId;
      }

      id = R.id.scan;
      MaterialButton scan = ViewBindings.findChildViewById(rootView, id);
      if (scan == null) {
        break missingId;
      }

      id = R.id.setup;
      ScrollView setup = ViewBindings.findChildViewById(rootView, id);
      if (setup == null) {
        break missingId;
      }

      id = R.id.state;
      TextView state = ViewBindings.findChildViewById(rootView, id);
      if (state == null) {
        break missingId;
      }

      id = R.id.status;
      LinearLayout status = ViewBindings.findChildViewById(rootView, id);
      if (status == null) {
        break missingId;
      }

      id = R.id.token;
      TextInputEditText token = ViewBindings.findChildViewById(rootView, id);
      if (token == null) {
        break missingId;
      }

      id = R.id.url;
      TextInputEditText url = ViewBindings.findChildViewById(rootView, id);
      if (url == null) {
        break missingId;
      }

      id = R.id.vehicle;
      TextView vehicle = ViewBindings.findChildViewById(rootView, id);
      if (vehicle == null) {
        break missingId;
      }

      id = R.id.version;
      TextView version = ViewBindings.findChildViewById(rootView, id);
      if (version == null) {
        break missingId;
      }

      id = R.id.web;
      // A WebView found here is kept as-is; bind does no setup on it.
      WebView web = ViewBindings.findChildViewById(rootView, id);
      if (web == null) {
        break missingId;
      }

      // Last check. Getting past it means every one of the 36 IDs resolved to a non-null view.
      id = R.id.webwrap;
      FrameLayout webwrap = ViewBindings.findChildViewById(rootView, id);
      if (webwrap == null) {
        break missingId;
      }

      // The cast throws ClassCastException if rootView is not a LinearLayout, so bind needs the
      // same root type that activity_main declares.
      return new ActivityMainBinding((LinearLayout) rootView, about, battery, connect, detail, gps,
          imok, laundry, logo, offBanner, offChange, offDocs, offEnd, offNames, offPin, offPinWrap,
          offQueued, offRun, offSignIn, offSignOut, offStopDone, offWho, offline, okwrap, panel,
          reload, retry, scan, setup, state, status, token, url, vehicle, version, web, webwrap);
    }
    // getResourceName turns the numeric ID into its readable package:type/entry name for the
    // message. It throws Resources.NotFoundException if the ID is unknown to the view's resources.
    String missingId = rootView.getResources().getResourceName(id);
    // Failing with an exception instead of returning null means callers never need to null-check
    // the binding or its fields.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
