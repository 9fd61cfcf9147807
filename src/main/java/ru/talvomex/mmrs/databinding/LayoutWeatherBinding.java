/*
 * Gives typed access to the views of the layout_weather layout: a progress bar, a background
 * image, a frame, two linear blocks and text views for date, sign, temperature, degree,
 * description and city. Callers get an instance either by inflating the layout through an inflate
 * overload or by binding an existing view hierarchy through bind. The short overloads pass the
 * library's default component on to the deprecated overloads that take an explicit component. A
 * concrete subclass resolves each view and hands it to the constructor, which stores it in a final
 * field.
 */
package ru.talvomex.mmrs.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import ru.talvomex.mmrs.R;

@SuppressWarnings("unchecked")
public abstract class LayoutWeatherBinding extends ViewDataBinding {
  @NonNull
  public final ProgressBar progressIndicator;

  @NonNull
  public final ImageView weatherBackground;

  @NonNull
  public final TextView weatherCity;

  @NonNull
  public final FrameLayout weatherContent;

  @NonNull
  public final LinearLayout weatherContentBlock;

  @NonNull
  public final TextView weatherDate;

  @NonNull
  public final TextView weatherDegree;

  @NonNull
  public final TextView weatherDescr;

  @NonNull
  public final TextView weatherSign;

  @NonNull
  public final TextView weatherTemperature;

  @NonNull
  public final LinearLayout weatherTemperatureBlock;

  /**
   * The binding component, root view and count of observed local fields go straight to
   * ViewDataBinding, then each view reference is kept; a subclass must pass the views in this
   * parameter order.
   */
  public LayoutWeatherBinding(Object _bindingComponent, View _root, int _localFieldCount,
      ProgressBar progressIndicator, ImageView weatherBackground, TextView weatherCity,
      FrameLayout weatherContent, LinearLayout weatherContentBlock, TextView weatherDate,
      TextView weatherDegree, TextView weatherDescr, TextView weatherSign,
      TextView weatherTemperature, LinearLayout weatherTemperatureBlock) {
    super(_bindingComponent, _root, _localFieldCount);
    this.progressIndicator = progressIndicator;
    this.weatherBackground = weatherBackground;
    this.weatherCity = weatherCity;
    this.weatherContent = weatherContent;
    this.weatherContentBlock = weatherContentBlock;
    this.weatherDate = weatherDate;
    this.weatherDegree = weatherDegree;
    this.weatherDescr = weatherDescr;
    this.weatherSign = weatherSign;
    this.weatherTemperature = weatherTemperature;
    this.weatherTemperatureBlock = weatherTemperatureBlock;
  }

  /**
   * Binds a view already inflated from layout_weather, using the default component held by
   * DataBindingUtil.
   */
  public static LayoutWeatherBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  public static LayoutWeatherBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static LayoutWeatherBinding bind(@NonNull View view, @Nullable Object component) {
    // The layout id tells the library which binding class to create for the view, which is what
    // makes the cast to this type hold.
    return (LayoutWeatherBinding)bind(component, view, R.layout.layout_weather);
  }

  @Deprecated
  @NonNull
  public static LayoutWeatherBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // inflateInternal inflates layout_weather with root as parent, attaching only when
    // attachToRoot is true, and returns the binding for the new views.
    return (LayoutWeatherBinding)inflateInternal(inflater, R.layout.layout_weather, root, attachToRoot, component);
  }

  @NonNull
  public static LayoutWeatherBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static LayoutWeatherBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // With no parent and attachToRoot false, the inflated root stays detached, so the caller must
    // add it to a hierarchy.
    return (LayoutWeatherBinding)inflateInternal(inflater, R.layout.layout_weather, null, false, component);
  }
}
