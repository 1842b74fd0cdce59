/*
 * Tracks paging counters, where -1 means unknown and nextPage stays -2 until validate runs on
 * complete data.
 */
package api.models;

public class ZaltadorPaginationResource extends ZaltadorBaseModel {

  public int currentPage = -1;
  public int totalItems = -1;
  public int itemsPerPage = -1;
  public int nextPage = -2;

  public ZaltadorPaginationResource() {
  }

  public boolean isComplete() {
    return currentPage > -1 && totalItems > -1 && itemsPerPage > -1;
  }

  public boolean validate() {
    if (isComplete()) {
      // With 20 items per page and 45 items, page 2 covers 40 < 45, so nextPage is 3; page 3
      // covers 60, so nextPage is -1 and isLastPage is true.
      if (itemsPerPage * currentPage < totalItems) nextPage = currentPage + 1;
      else nextPage = -1;
      return true;
    }
    return false;
  }

  public boolean isLastPage() {
    if (isComplete()) {
      return itemsPerPage * currentPage >= totalItems;
    } else {
      return false;
    }
  }

}
