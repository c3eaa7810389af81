/*
 * Runnable that builds a blank page sized to the first page's visible content box and has the view
 * fill it. It puts the page at the front of the PDF document and, unless the view is in preview,
 * also at the back. It can then ask the view to redo its page layout.
 */
package com.garrotor.amreader.view;

import pdftron.Common.PDFNetException;
import pdftron.PDF.PDFDoc;
import pdftron.PDF.Page;
import pdftron.PDF.Rect;

class PageInsertTask
  implements Runnable
{
  final AMPDFView view;
  private boolean initial;
  private boolean updateLayout;
  private PDFDoc doc;
  
  public PageInsertTask(AMPDFView view, PDFDoc doc, boolean initial, boolean updateLayout) {
    this.view = view;
    this.doc = doc;
    this.updateLayout = updateLayout;
    this.initial = initial;
  }
  
  public void run() {
    if(initial || (!view.readOnly) && (doc != null)) {
      try {
        Page firstPage = doc.getPage(1);
        Rect rect = firstPage.getVisibleContentBox();
        
        Page editPage = doc.pageCreate(rect);
        
        view.fillPage(editPage,0,0,0);
        
        doc.pagePushFront(editPage);

		if(!view.preview)
		doc.pagePushBack(editPage);
          
          // After a non-initial insert the view becomes read-only, so later non-initial tasks skip
          // the insert.
          if(!initial)view.readOnly = true;
        
      }
      catch(PDFNetException e) {
        e.printStackTrace();
      }
      
      // Runs even when a PDFNetException was caught, so the layout is refreshed after a failed
      // insert too.
      if(updateLayout)view.updatePageLayout();
    }
  }
}
