// Added to the pdf.js viewer page by the build: tells the app each page the viewer moves to,
// through the JSInterface object that PdfViewer adds to the WebView (PageBridge.onPageUpdated).
document.addEventListener("webviewerloaded", function () {
  PDFViewerApplication.initializedPromise.then(function () {
    PDFViewerApplication.eventBus.on("pagechanging", function (event) {
      JSInterface.onPageUpdated(event.pageNumber);
    });
  });
});
