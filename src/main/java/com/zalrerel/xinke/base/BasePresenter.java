/*
 * Base for presenters: it holds the view that subclasses set and report results to.
 */
package com.zalrerel.xinke.base;

public class BasePresenter<V extends BaseView>{
    protected V view;
}
