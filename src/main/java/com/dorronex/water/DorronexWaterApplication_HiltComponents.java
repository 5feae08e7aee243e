/*
 * Declares the Dagger component tree that Hilt uses to inject this app. SingletonC is the root: it
 * installs NetworkModule and the application context, and it injects the application.
 * ActivityRetainedC sits under the root. Under it are ActivityC, which injects MainActivity, and
 * ViewModelC, which carries one binding module per view model. FragmentC and ViewC hang off
 * ActivityC, and ViewWithFragmentC hangs off FragmentC. ServiceC hangs directly off the root and
 * injects the payout messaging service. The small modules at the end build these parent-child
 * links: each declares a child component and binds its Builder to Hilt's builder type, and the
 * parent hands that builder out through the entry point it implements.
 */
package com.dorronex.water;

import com.dorronex.water.di.NetworkModule;
import com.dorronex.water.push.PayoutMessagingService_GeneratedInjector;
import com.dorronex.water.ui.TrackerViewModel_HiltModules;
import com.dorronex.water.ui.auth.AuthViewModel_HiltModules;
import com.dorronex.water.ui.components.UpdateCheckViewModel_HiltModules;
import com.dorronex.water.ui.dashboard.DashboardViewModel_HiltModules;
import com.dorronex.water.ui.meters.MeterDetailViewModel_HiltModules;
import com.dorronex.water.ui.payments.PaymentsViewModel_HiltModules;
import com.dorronex.water.ui.payouts.PayoutsViewModel_HiltModules;
import com.dorronex.water.ui.profile.ProfileViewModel_HiltModules;
import com.dorronex.water.ui.properties.PropertiesViewModel_HiltModules;
import com.dorronex.water.ui.properties.PropertyDetailViewModel_HiltModules;
import com.dorronex.water.ui.statements.StatementsViewModel_HiltModules;

import dagger.Binds;
import dagger.Component;
import dagger.Subcomponent;
import dagger.hilt.android.components.ActivityComponent;
import dagger.hilt.android.components.ActivityRetainedComponent;
import dagger.hilt.android.components.FragmentComponent;
import dagger.hilt.android.components.ServiceComponent;
import dagger.hilt.android.components.ViewComponent;
import dagger.hilt.android.components.ViewModelComponent;
import dagger.hilt.android.components.ViewWithFragmentComponent;
import dagger.hilt.android.flags.FragmentGetContextFix;
import dagger.hilt.android.flags.HiltWrapper_FragmentGetContextFix_FragmentGetContextFixModule;
import dagger.hilt.android.internal.builders.ActivityComponentBuilder;
import dagger.hilt.android.internal.builders.ActivityRetainedComponentBuilder;
import dagger.hilt.android.internal.builders.FragmentComponentBuilder;
import dagger.hilt.android.internal.builders.ServiceComponentBuilder;
import dagger.hilt.android.internal.builders.ViewComponentBuilder;
import dagger.hilt.android.internal.builders.ViewModelComponentBuilder;
import dagger.hilt.android.internal.builders.ViewWithFragmentComponentBuilder;
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories;
import dagger.hilt.android.internal.lifecycle.HiltViewModelFactory;
import dagger.hilt.android.internal.lifecycle.HiltWrapper_DefaultViewModelFactories_ActivityModule;
import dagger.hilt.android.internal.lifecycle.HiltWrapper_HiltViewModelFactory_ActivityCreatorEntryPoint;
import dagger.hilt.android.internal.lifecycle.HiltWrapper_HiltViewModelFactory_ViewModelModule;
import dagger.hilt.android.internal.managers.ActivityComponentManager;
import dagger.hilt.android.internal.managers.FragmentComponentManager;
import dagger.hilt.android.internal.managers.HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedComponentBuilderEntryPoint;
import dagger.hilt.android.internal.managers.HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedLifecycleEntryPoint;
import dagger.hilt.android.internal.managers.HiltWrapper_ActivityRetainedComponentManager_LifecycleModule;
import dagger.hilt.android.internal.managers.HiltWrapper_SavedStateHandleModule;
import dagger.hilt.android.internal.managers.ServiceComponentManager;
import dagger.hilt.android.internal.managers.ViewComponentManager;
import dagger.hilt.android.internal.modules.ApplicationContextModule;
import dagger.hilt.android.internal.modules.HiltWrapper_ActivityModule;
import dagger.hilt.android.scopes.ActivityRetainedScoped;
import dagger.hilt.android.scopes.ActivityScoped;
import dagger.hilt.android.scopes.FragmentScoped;
import dagger.hilt.android.scopes.ServiceScoped;
import dagger.hilt.android.scopes.ViewModelScoped;
import dagger.hilt.android.scopes.ViewScoped;
import dagger.hilt.components.SingletonComponent;
import dagger.hilt.internal.GeneratedComponent;

import javax.inject.Singleton;

/**
 * A collection of components for use with Hilt.
 */
public final class DorronexWaterApplication_HiltComponents {
  /**
   * The class is only a namespace for the nested components and modules, so it has no instances.
   */
  private DorronexWaterApplication_HiltComponents() {
  }

  /**
   * A component for a {@link dagger.hilt.android.AndroidEntryPoint} annotated view of an activity.
   */
  @Subcomponent
  @ViewScoped
  public abstract static class ViewC implements ViewComponent, GeneratedComponent {
    /**
     * A builder for a {@link ViewC}.
     */
    @Subcomponent.Builder
    interface Builder extends ViewComponentBuilder {
    }
  }

  /**
   * A component for a given fragment lifecycle to use with a {@link
   * dagger.hilt.android.AndroidEntryPoint} marked fragment of this activity.
   */
  @Subcomponent(modules = ViewWithFragmentCBuilderModule.class)
  @FragmentScoped
  public abstract static class FragmentC implements FragmentComponent, DefaultViewModelFactories.FragmentEntryPoint, ViewComponentManager.ViewWithFragmentComponentBuilderEntryPoint, GeneratedComponent {
    /**
     * A builder for a {@link FragmentC}.
     */
    @Subcomponent.Builder
    interface Builder extends FragmentComponentBuilder {
    }
  }

  /**
   * A component for a view attached to a fragment.
   */
  @Subcomponent
  @ViewScoped
  public abstract static class ViewWithFragmentC implements ViewWithFragmentComponent, GeneratedComponent {
    /**
     * A builder for a {@link ViewWithFragmentC}.
     */
    @Subcomponent.Builder
    interface Builder extends ViewWithFragmentComponentBuilder {
    }
  }

  /**
   * A component for an Android {@link androidx.lifecycle.ViewModel}.
   */
  @Subcomponent(
      modules = {
          AuthViewModel_HiltModules.BindsModule.class,
          DashboardViewModel_HiltModules.BindsModule.class,
          HiltWrapper_HiltViewModelFactory_ViewModelModule.class,
          MeterDetailViewModel_HiltModules.BindsModule.class,
          PaymentsViewModel_HiltModules.BindsModule.class,
          PayoutsViewModel_HiltModules.BindsModule.class,
          ProfileViewModel_HiltModules.BindsModule.class,
          PropertiesViewModel_HiltModules.BindsModule.class,
          PropertyDetailViewModel_HiltModules.BindsModule.class,
          StatementsViewModel_HiltModules.BindsModule.class,
          TrackerViewModel_HiltModules.BindsModule.class,
          UpdateCheckViewModel_HiltModules.BindsModule.class
      }
  )
  @ViewModelScoped
  public abstract static class ViewModelC implements ViewModelComponent, HiltViewModelFactory.ViewModelFactoriesEntryPoint, GeneratedComponent {
    /**
     * A builder for a {@link ViewModelC}.
     */
    @Subcomponent.Builder
    interface Builder extends ViewModelComponentBuilder {
    }
  }

  /**
   * A component for a given activity's lifecycle. This is child of the activity retained component.
   */
  @Subcomponent(
      modules = {
          HiltWrapper_ActivityModule.class,
          HiltWrapper_DefaultViewModelFactories_ActivityModule.class,
          FragmentCBuilderModule.class,
          ViewCBuilderModule.class
      }
  )
  @ActivityScoped
  public abstract static class ActivityC implements MainActivity_GeneratedInjector, ActivityComponent, DefaultViewModelFactories.ActivityEntryPoint, HiltWrapper_HiltViewModelFactory_ActivityCreatorEntryPoint, FragmentComponentManager.FragmentComponentBuilderEntryPoint, ViewComponentManager.ViewComponentBuilderEntryPoint, GeneratedComponent {
    /**
     * A builder for a {@link ActivityC}.
     */
    @Subcomponent.Builder
    interface Builder extends ActivityComponentBuilder {
    }
  }

  /**
   * A component whose lifetime is the life of the activity retained component.
   */
  @Subcomponent(
      modules = {
          AuthViewModel_HiltModules.KeyModule.class,
          DashboardViewModel_HiltModules.KeyModule.class,
          HiltWrapper_ActivityRetainedComponentManager_LifecycleModule.class,
          HiltWrapper_SavedStateHandleModule.class,
          MeterDetailViewModel_HiltModules.KeyModule.class,
          PaymentsViewModel_HiltModules.KeyModule.class,
          PayoutsViewModel_HiltModules.KeyModule.class,
          ActivityCBuilderModule.class,
          ViewModelCBuilderModule.class,
          ProfileViewModel_HiltModules.KeyModule.class,
          PropertiesViewModel_HiltModules.KeyModule.class,
          PropertyDetailViewModel_HiltModules.KeyModule.class,
          StatementsViewModel_HiltModules.KeyModule.class,
          TrackerViewModel_HiltModules.KeyModule.class,
          UpdateCheckViewModel_HiltModules.KeyModule.class
      }
  )
  @ActivityRetainedScoped
  public abstract static class ActivityRetainedC implements ActivityRetainedComponent, ActivityComponentManager.ActivityComponentBuilderEntryPoint, HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedLifecycleEntryPoint, GeneratedComponent {
    /**
     * A builder for a {@link ActivityRetainedC}.
     */
    @Subcomponent.Builder
    interface Builder extends ActivityRetainedComponentBuilder {
    }
  }

  /**
   * A component whose lifetime is that of a service.
   */
  @Subcomponent
  @ServiceScoped
  public abstract static class ServiceC implements PayoutMessagingService_GeneratedInjector, ServiceComponent, GeneratedComponent {
    /**
     * A builder for a {@link ServiceC}.
     */
    @Subcomponent.Builder
    interface Builder extends ServiceComponentBuilder {
    }
  }

  /**
   * A component whose lifetime is the life of the application.
   */
  @Component(
      modules = {
          ApplicationContextModule.class,
          HiltWrapper_FragmentGetContextFix_FragmentGetContextFixModule.class,
          NetworkModule.class,
          ActivityRetainedCBuilderModule.class,
          ServiceCBuilderModule.class
      }
  )
  @Singleton
  public abstract static class SingletonC implements DorronexWaterApplication_GeneratedInjector, FragmentGetContextFix.FragmentGetContextFixEntryPoint, HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedComponentBuilderEntryPoint, ServiceComponentManager.ServiceComponentBuilderEntryPoint, SingletonComponent, GeneratedComponent {
  }

  /**
   * FragmentC installs this module, which makes ViewWithFragmentC a child of the fragment
   * component. A view inside a fragment can therefore reach fragment-scoped and activity-scoped
   * bindings, as well as everything above them.
   */
  @dagger.Module(
      subcomponents = ViewWithFragmentC.class
  )
  interface ViewWithFragmentCBuilderModule {
    /**
     * FragmentC hands this builder out through
     * ViewComponentManager.ViewWithFragmentComponentBuilderEntryPoint under Hilt's generic type.
     * Without this alias that entry point would have nothing to return.
     */
    @Binds
    ViewWithFragmentComponentBuilder bind(ViewWithFragmentC.Builder builder);
  }

  /**
   * ActivityC installs this module, so each fragment component is created inside an activity
   * component. The fragment scope is thereby nested within the activity scope and ends no later
   * than it.
   */
  @dagger.Module(
      subcomponents = FragmentC.class
  )
  interface FragmentCBuilderModule {
    /**
     * ActivityC returns this builder from
     * FragmentComponentManager.FragmentComponentBuilderEntryPoint. This binding is how a fragment
     * manager obtains a new FragmentC.
     */
    @Binds
    FragmentComponentBuilder bind(FragmentC.Builder builder);
  }

  /**
   * ActivityC also installs this module, which makes ViewC a sibling of FragmentC. It serves views
   * attached straight to the activity rather than to a fragment.
   */
  @dagger.Module(
      subcomponents = ViewC.class
  )
  interface ViewCBuilderModule {
    /**
     * ActivityC returns this builder from ViewComponentManager.ViewComponentBuilderEntryPoint.
     */
    @Binds
    ViewComponentBuilder bind(ViewC.Builder builder);
  }

  /**
   * ActivityRetainedC installs this module, not ActivityC. Each view model component therefore
   * comes from the retained component and does not depend on a particular activity instance. A new
   * ViewModelC is built for each view model, which bounds ViewModelScoped bindings.
   */
  @dagger.Module(
      subcomponents = ViewModelC.class
  )
  interface ViewModelCBuilderModule {
    /**
     * Hilt's view model factory requests this type. Through ViewModelC's
     * ViewModelFactoriesEntryPoint it then reaches the per-view-model bindings from the
     * BindsModule list.
     */
    @Binds
    ViewModelComponentBuilder bind(ViewModelC.Builder builder);
  }

  /**
   * ActivityRetainedC installs this module, so every activity component is a child of the retained
   * component. ActivityC sees retained-scoped bindings, such as the view model key modules, while
   * keeping its own shorter ActivityScoped lifetime.
   */
  @dagger.Module(
      subcomponents = ActivityC.class
  )
  interface ActivityCBuilderModule {
    /**
     * ActivityRetainedC returns this builder from
     * ActivityComponentManager.ActivityComponentBuilderEntryPoint. That is how the activity
     * manager builds ActivityC.
     */
    @Binds
    ActivityComponentBuilder bind(ActivityC.Builder builder);
  }

  /**
   * SingletonC installs this module, which places the retained component directly under the
   * application-wide component.
   */
  @dagger.Module(
      subcomponents = ActivityRetainedC.class
  )
  interface ActivityRetainedCBuilderModule {
    /**
     * SingletonC exposes this builder through the retained-component builder entry point it
     * implements. Every ActivityRetainedC therefore starts from the root.
     */
    @Binds
    ActivityRetainedComponentBuilder bind(ActivityRetainedC.Builder builder);
  }

  /**
   * SingletonC installs this module, so ServiceC's parent is the root and not any activity. A
   * service receives only singleton-scoped and service-scoped bindings.
   */
  @dagger.Module(
      subcomponents = ServiceC.class
  )
  interface ServiceCBuilderModule {
    /**
     * SingletonC returns this builder from
     * ServiceComponentManager.ServiceComponentBuilderEntryPoint. The resulting ServiceC then
     * injects the payout messaging service through the injector interface it extends.
     */
    @Binds
    ServiceComponentBuilder bind(ServiceC.Builder builder);
  }
}
