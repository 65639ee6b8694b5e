/*
 * Turns item clicks on an AutoCompleteTextView into a stream of AdapterViewItemClickEvent values.
 * Each subscription creates one Listener, which serves as both the observer's Disposable and the
 * view's item-click listener. Clicks are forwarded until disposal, which detaches the listener
 * from the view.
 */
package com.jakewharton.rxbinding2.b;

import android.view.View;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;

import com.jakewharton.rxbinding2.internal.Preconditions;
import com.jakewharton.rxbinding2.widget.AdapterViewItemClickEvent;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.MainThreadDisposable;

final class o extends Observable<AdapterViewItemClickEvent> {
  private final AutoCompleteTextView view;

  o(AutoCompleteTextView view) {
    this.view = view;
  }

  @Override protected void subscribeActual(Observer<? super AdapterViewItemClickEvent> observer) {
    // When this check fails, the method returns before anything is attached to the view.
    if (!Preconditions.checkMainThread(observer)) {
      return;
    }
    Listener listener = new Listener(view, observer);
    // The observer gets its Disposable before the listener is installed, so it can dispose before
    // any click is delivered.
    observer.onSubscribe(listener);
    view.setOnItemClickListener(listener);
  }

  static final class Listener extends MainThreadDisposable implements
      AdapterView.OnItemClickListener {
    private final AutoCompleteTextView view;
    private final Observer<? super AdapterViewItemClickEvent> observer;

    Listener(AutoCompleteTextView view, Observer<? super AdapterViewItemClickEvent> observer) {
      this.view = view;
      this.observer = observer;
    }

    @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
      // A click that arrives after disposal is dropped.
      if (!isDisposed()) {
        observer.onNext(AdapterViewItemClickEvent.create(parent, view, position, id));
      }
    }

    @Override protected void onDispose() {
      // This clears whatever listener the view currently has, even one set by a later
      // subscription.
      view.setOnItemClickListener(null);
    }
  }
}
