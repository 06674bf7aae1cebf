package com.esri.core.internal.catalog;

import com.esri.core.internal.io.handler.JsonRequestHandler;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.PriorityQueue;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

@SuppressWarnings("unchecked")
public class ResultCursor implements Enumeration {
	int totalCount = 0;
	int startIndex = 0;
	int pageSize = 0;
	int nextStart = 0;
	int position = 0;
	String url = "";
	HashMap queryParams = null;
	Class elementType = null;

	Filter filter = null;

	List elements = new ArrayList();

	Catalog catalog;

	protected ResultCursor (
			Catalog catalog,
			String url,
			HashMap queryParams,
			JsonParser jp,
			Class elementType,
			Filter filter ) {
		this.elementType = elementType;
		this.filter = filter;
		this.url = url;
		this.queryParams = queryParams;
		this.catalog = catalog;

		init ( jp );
	}

	/**
	 * Writes "start" into the shared query map, then appends the next page's results. Errors are
	 * only printed. Returns false when no further page arrived, because the request failed or left
	 * nextStart where it was.
	 */
	private boolean fetchNextPage () {
		int requested = nextStart;
		try {
			queryParams.put ( "start", "" + nextStart );
			init ( JsonRequestHandler.getJsonParser ( url, queryParams, null ) );
		} catch ( Exception e ) {
			e.printStackTrace();
		}
		return nextStart != requested;
	}

	public int available () {
		return elements.size();
	}

	public void close () {
	}

	public int getCount () {
		return totalCount;
	}

	/**
	 * Retrieves or downloads elements of the cursor starting at the indicated
	 * positions.
	 * 
	 * @param from
	 *            cursor start position.
	 * @param to
	 *            cursor end position.
	 * 
	 * @return retrieved cursor elements.
	 */
	public List getElements ( int from, int to ) {
		// Loads pages until index "to" is loaded, all totalCount elements are present or no further
		// page arrives. "to" is inclusive, so from=0, to=9 returns ten elements.
		while ( to > elements.size() - 1 && elements.size() < totalCount && nextStart != -1 ) {
			if ( !fetchNextPage() )
				break;
		}

		if ( to < elements.size() )
			return this.elements.subList ( from, to + 1 );
		else
			return this.elements.subList ( from, elements.size() );
	}

	/**
	 * Returns if more elements exist.
	 */
	@Override
	public boolean hasMoreElements () {
		return position != totalCount && ( position < elements.size() || nextStart != -1 );
	}

	/**
	 * Parses one response page and appends its "results" or "relatedItems" to elements.
	 */
	protected void init ( JsonParser jp ) {
		try {

			jp.enable ( JsonParser.Feature.ALLOW_UNQUOTED_CONTROL_CHARS );

			while ( jp.nextToken() != JsonToken.END_OBJECT ) {
				String s = jp.getCurrentName();
				jp.nextToken();
				if ( s.equals ( "total" ) )
					totalCount = jp.getIntValue();
				else if ( s.equals ( "start" ) )
					startIndex = jp.getIntValue();
				else if ( s.equals ( "num" ) )
					pageSize = jp.getIntValue();
				else if ( s.equals ( "nextStart" ) )
					nextStart = jp.getIntValue();
				else if ( s.equals ( "results" ) || s.equals ( "relatedItems" ) ) {
					if ( jp.getCurrentToken() != JsonToken.START_ARRAY )
						throw new RuntimeException ( "Invalid Json response.." );
					while ( jp.nextToken() != JsonToken.END_ARRAY ) {
						// elementType needs a no-argument constructor reachable from this package.
						PageableResultType prt = (PageableResultType) elementType.newInstance();
						if ( prt.fromJson ( jp, filter, catalog ) )
							elements.add ( prt );
					}					
				}

			}
			
			// no paging information: all results came at once, sort them
			if ( this.startIndex == 0 && this.pageSize == 0 && this.nextStart == 0 ) {
				this.startIndex = 0;
				this.totalCount = elements.size();
				// PriorityQueue rejects an initial capacity below 1, so an empty result still uses
				// 1.
				PriorityQueue<PageableResultType> prior = new PriorityQueue<PageableResultType> ( Math.max ( 1, this.totalCount ), new Comparator<PageableResultType>() {
					@Override
					public int compare ( PageableResultType o1, PageableResultType o2 ) {						
						return o1.compare ( o2 );
					}
					
				});
				
				Iterator iter = elements.iterator();
				while ( iter.hasNext() )
					prior.add ( (PageableResultType) iter.next() );
				// Fills from the last index back while taking the smallest first, so elements end
				// newest first. Dates 1, 3, 2 come out of the queue as 1, 2, 3 and end as [3, 2,
				// 1].
				for ( int i = this.elements.size() - 1; i >=0; --i ) {
					this.elements.remove( i );
					this.elements.add ( i, prior.remove() );
				}							
				this.pageSize = this.totalCount;
				// -1 marks that no further page exists, which stops nextTenElements from fetching.
				this.nextStart = -1;				
			}

		} catch ( Exception e ) {
			throw new RuntimeException ( e );
		}
	}

	/**
	 * Returns next element of the cursor.
	 */
	@Override
	public PageableResultType nextElement () {		
		if ( position == totalCount )
			throw new NoSuchElementException();
		// The next page is fetched when position passes the loaded elements and another page exists.
		while ( position >= elements.size() && nextStart != -1 ) {
			if ( !fetchNextPage() )
				break;
		}
		if ( position >= elements.size() )
			throw new NoSuchElementException();
		return (PageableResultType) elements.get ( position++ );
	}

	/**
	 * Returns next ten elements of the cursor.
	 */
	public List nextTenElements () {
		if ( position == totalCount )
			throw new NoSuchElementException();
		// Fetches at most one page per call when fewer than ten elements are loaded ahead.
		if ( nextStart != -1 && this.elements.size() - position < 10 ) {
			fetchNextPage();
		}
		
		List ret = null;
		
		if ( position + 10 <= elements.size() ) {
			ret = elements.subList ( position, position + 10 );
			position += 10;
		} else {
			ret = elements.subList ( position, elements.size() );
			position = nextStart == -1 ? totalCount : elements.size();
		}		
		return ret;
	}

	/**
	 * Resets the cursor and positions it at the start. Does not require new
	 * download.
	 */
	public void reset () {
		this.position = 0;
	}

	/**
	 * Sets the current element number at the specified position. Will raise
	 * exception if the specified position is invalid.
	 * 
	 * @param position
	 *            of the current element.
	 */
	public void seek ( int position ) {
		// Limited to elements already loaded, not to totalCount.
		if ( position < 0 || position >= elements.size() )
			throw new IndexOutOfBoundsException ( "Cannot seek the cursor to the specified position " + position );
		else
			this.position = position;
	}
}
