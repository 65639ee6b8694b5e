/*
 * Checks an item-click stream built on an AutoCompleteTextView using a TestObserver. Invoking the
 * view's item click listener with a list, an item view, position 2 and id 7 must emit one event
 * with exactly those values. After dispose, the view must have no item click listener left.
 */
package com.jakewharton.rxbinding2.b;

import static org.junit.Assert.assertNull;

import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;

import com.jakewharton.rxbinding2.widget.AdapterViewItemClickEvent;

import io.reactivex.observers.TestObserver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ItemClickObservableTest {

    @Test
    public void emitsOneEventPerItemClickUntilDisposed() {
        AutoCompleteTextView view = new AutoCompleteTextView(RuntimeEnvironment.getApplication());
        ListView list = new ListView(RuntimeEnvironment.getApplication());
        View item = new View(RuntimeEnvironment.getApplication());
        TestObserver<AdapterViewItemClickEvent> events = new o(view).test();
        view.getOnItemClickListener().onItemClick(list, item, 2, 7L);
        events.assertValue(AdapterViewItemClickEvent.create(list, item, 2, 7L));
        events.dispose();
        assertNull(view.getOnItemClickListener());
    }
}
