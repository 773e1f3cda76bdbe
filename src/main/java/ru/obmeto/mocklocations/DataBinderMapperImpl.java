/*
 * Resolves data-binding classes for the app's eight layouts. A layout resource id is first mapped
 * through INTERNAL_LAYOUT_ID_LOOKUP to a small local code, then the switch in getDataBinder checks
 * the root view's tag and builds the matching binding class. getLayoutId goes the other way,
 * turning a tag string into a resource id through the InnerLayoutIdLookup table. The local codes,
 * both lookup tables and the tag strings in the switch must agree: a layout present in one but
 * missing from another either returns null or throws. collectDependencies adds the base-adapters
 * mapper, so its bindings are resolved alongside these.
 */
package ru.obmeto.mocklocations;

import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import ru.obmeto.mocklocations.databinding.DialogStopPointSettingsBinding;
import ru.obmeto.mocklocations.databinding.FragmentAdsBinding;
import ru.obmeto.mocklocations.databinding.FragmentCleanTestBinding;
import ru.obmeto.mocklocations.databinding.FragmentMainMapBinding;
import ru.obmeto.mocklocations.databinding.FragmentMapBinding;
import ru.obmeto.mocklocations.databinding.FragmentRunRouteBinding;
import ru.obmeto.mocklocations.databinding.FragmentSetPathBinding;
import ru.obmeto.mocklocations.databinding.FragmentSpeedInputBinding;

@SuppressWarnings("unchecked")
public class DataBinderMapperImpl extends DataBinderMapper {
  /**
   * Local layout codes start at 1 because SparseIntArray.get returns 0 for a missing key, which
   * lets getDataBinder treat 0 as a layout this mapper does not handle.
   */
  private static final int LAYOUT_DIALOGSTOPPOINTSETTINGS = 1;

  private static final int LAYOUT_FRAGMENTADS = 2;

  private static final int LAYOUT_FRAGMENTCLEANTEST = 3;

  private static final int LAYOUT_FRAGMENTMAINMAP = 4;

  private static final int LAYOUT_FRAGMENTMAP = 5;

  private static final int LAYOUT_FRAGMENTRUNROUTE = 6;

  private static final int LAYOUT_FRAGMENTSETPATH = 7;

  private static final int LAYOUT_FRAGMENTSPEEDINPUT = 8;

  /**
   * Capacity 8 matches the eight layouts registered in the static block below; keys are R.layout
   * ids and values are the local codes above.
   */
  private static final SparseIntArray INTERNAL_LAYOUT_ID_LOOKUP = new SparseIntArray(8);

  static {
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.dialog_stop_point_settings, LAYOUT_DIALOGSTOPPOINTSETTINGS);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_ads, LAYOUT_FRAGMENTADS);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_clean_test, LAYOUT_FRAGMENTCLEANTEST);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_main_map, LAYOUT_FRAGMENTMAINMAP);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_map, LAYOUT_FRAGMENTMAP);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_run_route, LAYOUT_FRAGMENTRUNROUTE);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_set_path, LAYOUT_FRAGMENTSETPATH);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_speed_input, LAYOUT_FRAGMENTSPEEDINPUT);
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
    // An id that is not registered yields 0, skips the whole switch and falls through to return
    // null.
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    if(localizedLayoutId > 0) {
      final Object tag = view.getTag();
      // The expected tag strings are compared against this value, so a view without a tag throws
      // here instead of returning null.
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      switch(localizedLayoutId) {
        case  LAYOUT_DIALOGSTOPPOINTSETTINGS: {
          // Each layout accepts only its _0 tag, so a view tagged for another layout or variant is
          // rejected, with the received tag in the message, rather than bound to the wrong class.
          if ("layout/dialog_stop_point_settings_0".equals(tag)) {
            return new DialogStopPointSettingsBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for dialog_stop_point_settings is invalid. Received: " + tag);
        }
        case  LAYOUT_FRAGMENTADS: {
          if ("layout/fragment_ads_0".equals(tag)) {
            return new FragmentAdsBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_ads is invalid. Received: " + tag);
        }
        case  LAYOUT_FRAGMENTCLEANTEST: {
          if ("layout/fragment_clean_test_0".equals(tag)) {
            return new FragmentCleanTestBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_clean_test is invalid. Received: " + tag);
        }
        case  LAYOUT_FRAGMENTMAINMAP: {
          if ("layout/fragment_main_map_0".equals(tag)) {
            return new FragmentMainMapBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_main_map is invalid. Received: " + tag);
        }
        case  LAYOUT_FRAGMENTMAP: {
          if ("layout/fragment_map_0".equals(tag)) {
            return new FragmentMapBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_map is invalid. Received: " + tag);
        }
        case  LAYOUT_FRAGMENTRUNROUTE: {
          if ("layout/fragment_run_route_0".equals(tag)) {
            return new FragmentRunRouteBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_run_route is invalid. Received: " + tag);
        }
        case  LAYOUT_FRAGMENTSETPATH: {
          if ("layout/fragment_set_path_0".equals(tag)) {
            return new FragmentSetPathBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_set_path is invalid. Received: " + tag);
        }
        case  LAYOUT_FRAGMENTSPEEDINPUT: {
          if ("layout/fragment_speed_input_0".equals(tag)) {
            return new FragmentSpeedInputBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_speed_input is invalid. Received: " + tag);
        }
      }
    }
    return null;
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
    if(views == null || views.length == 0) {
      return null;
    }
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    // Only the first view's tag is checked; after that check every path returns null, so this
    // mapper builds no binding from a view array.
    if(localizedLayoutId > 0) {
      final Object tag = views[0].getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
    }
    return null;
  }

  @Override
  public int getLayoutId(String tag) {
    // A null tag and an unknown tag both give 0, the same not-found value getDataBinder relies on.
    if (tag == null) {
      return 0;
    }
    // Using InnerLayoutIdLookup here runs its static initializer on first access, so the string
    // table is built only when a tag lookup happens.
    Integer tmpVal = InnerLayoutIdLookup.layoutTagToId.get(tag);
    return tmpVal == null ? 0 : tmpVal;
  }

  @Override
  public String convertBrIdToString(int id) {
    // Only id 0 is registered, mapping to "_all"; any other id returns null from the SparseArray.
    String tmpVal = InnerBrLookup.brIdToName.get(id);
    return tmpVal;
  }

  @Override
  public List<DataBinderMapper> collectDependencies() {
    ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(1);
    // Each call returns a fresh list holding one new base-adapters mapper.
    result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
    return result;
  }

  private abstract static class InnerBrLookup {
    static final SparseArray<String> brIdToName = new SparseArray<String>(1);

    static {
      brIdToName.put(0, "_all");
    }
  }

  private abstract static class InnerLayoutIdLookup {
    static final HashMap<String, Integer> layoutTagToId = new HashMap<String, Integer>(8);

    static {
      // These keys must match the tag strings compared in getDataBinder, or a tag resolves to a
      // layout id that getDataBinder then rejects.
      layoutTagToId.put("layout/dialog_stop_point_settings_0", R.layout.dialog_stop_point_settings);
      layoutTagToId.put("layout/fragment_ads_0", R.layout.fragment_ads);
      layoutTagToId.put("layout/fragment_clean_test_0", R.layout.fragment_clean_test);
      layoutTagToId.put("layout/fragment_main_map_0", R.layout.fragment_main_map);
      layoutTagToId.put("layout/fragment_map_0", R.layout.fragment_map);
      layoutTagToId.put("layout/fragment_run_route_0", R.layout.fragment_run_route);
      layoutTagToId.put("layout/fragment_set_path_0", R.layout.fragment_set_path);
      layoutTagToId.put("layout/fragment_speed_input_0", R.layout.fragment_speed_input);
    }
  }
}
