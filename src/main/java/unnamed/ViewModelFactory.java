/*
 * ViewModel factory that ignores the requested class: variant 0 builds FlaggedViewModel with true,
 * and any other variant builds DefaultViewModel.
 */
package unnamed;

import androidx.lifecycle.ViewModelProvider$Factory;

public final class ViewModelFactory implements ViewModelProvider$Factory {
  public final int variant;

  public ViewModelFactory(int variant) {
    this.variant = variant;
  }

  @Override
  public final ViewModelBase create(Class modelClass) {
    switch (this.variant) {
      case 0: {
        return new FlaggedViewModel(true);
      }
      default: {
        return new DefaultViewModel();
      }
    }
  }
}
