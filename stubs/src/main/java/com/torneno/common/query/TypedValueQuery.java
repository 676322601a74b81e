// Stand-in for the platform's TypedValueQuery: a query with a filter and paging, built fluently.
package com.torneno.common.query;

import com.torneno.suiteapi.common.paging.PagingInfo;
import com.torneno.suiteapi.type.TypedValue;

public final class TypedValueQuery implements Query<TypedValue> {
  private final Criteria criteria;
  private final PagingInfo pagingInfo;

  private TypedValueQuery(Criteria criteria, PagingInfo pagingInfo) {
    this.criteria = criteria;
    this.pagingInfo = pagingInfo;
  }

  public static TypedValueBuilder builder() {
    return new TypedValueBuilder(null, null);
  }

  /** Starts from the query's filter and paging. */
  public static TypedValueBuilder builder(TypedValueQuery query) {
    return new TypedValueBuilder(query.criteria, query.pagingInfo);
  }

  public Criteria getCriteria() {
    return criteria;
  }

  @Override
  public PagingInfo getPagingInfo() {
    return pagingInfo;
  }

  public static final class TypedValueBuilder {
    private Criteria criteria;
    private PagingInfo pagingInfo;

    private TypedValueBuilder(Criteria criteria, PagingInfo pagingInfo) {
      this.criteria = criteria;
      this.pagingInfo = pagingInfo;
    }

    public TypedValueBuilder criteria(Criteria criteria) {
      this.criteria = criteria;
      return this;
    }

    public TypedValueBuilder page(int startIndex, int batchSize) {
      return page(new PagingInfo(startIndex, batchSize));
    }

    public TypedValueBuilder page(PagingInfo pagingInfo) {
      this.pagingInfo = pagingInfo;
      return this;
    }

    public TypedValueQuery build() {
      return new TypedValueQuery(criteria, pagingInfo);
    }

    public static final class FilterOpLiteral {
      private FilterOpLiteral() {}

      public static Criteria eq(String field, TypedValue value) {
        return new Criteria(field, value);
      }
    }
  }
}
