package unnamed;

import androidx.lifecycle.SavedStateHandle;

import dagger.hilt.android.ViewModelLifecycle;
import dagger.hilt.android.internal.builders.ViewModelComponentBuilder;

/** Builds a view-model component; Hilt's default view-model factories take it as their builder. */
public interface ViewModelSubcomponentBuilder extends ViewModelComponentBuilder {
    @Override
    ViewModelSubcomponentBuilder savedStateHandle(SavedStateHandle handle);

    ViewModelSubcomponentBuilder owner(ViewModelOwner owner);

    @Override
    default ViewModelComponentBuilder viewModelLifecycle(ViewModelLifecycle lifecycle) {
        return this;
    }

    @Override
    ViewModelComponent build();
}
