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
  private final AutoCompleteTextView a;

  o(AutoCompleteTextView view) {
    this.a = view;
  }

  @Override protected void subscribeActual(Observer<? super AdapterViewItemClickEvent> observer) {
    if (!Preconditions.checkMainThread(observer)) {
      return;
    }
    a listener = new a(a, observer);
    observer.onSubscribe(listener);
    a.setOnItemClickListener(listener);
  }

  static final class a extends MainThreadDisposable implements
      AdapterView.OnItemClickListener {
    private final AutoCompleteTextView a;
    private final Observer<? super AdapterViewItemClickEvent> b;

    a(AutoCompleteTextView autoCompleteTextView, Observer<? super AdapterViewItemClickEvent> observer) {
      this.a = autoCompleteTextView;
      this.b = observer;
    }

    @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
      if (!isDisposed()) {
        b.onNext(AdapterViewItemClickEvent.create(parent, view, position, id));
      }
    }

    @Override protected void onDispose() {
      a.setOnItemClickListener(null);
    }
  }
}
