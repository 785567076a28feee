/*
 * Reports a category-list load's start, then status, code, message and categories.
 */
package app.listeners;

import java.util.ArrayList;

import app.models.Category;

public interface CategoryListListener {
    void onStart();

    void onResult(String status, String code, String message, ArrayList<Category> categories);
}
