package ru.quavilio.reader.mobi.reader;

import android.content.Context;
import android.util.AttributeSet;

import ru.quavilio.reader.book.base.generator.BookGenerator;
import ru.quavilio.reader.book.base.reader.ReaderView;

import unnamed.BookLoader;
import unnamed.GeneratorListener;
import unnamed.MobiBookGenerator;
import unnamed.ReadRequest;
import unnamed.ReaderController;

public final class MobiReader extends ReaderView
{
  public static final int defaultFlags = 0;
  
  public final MobiBookGenerator bookGenerator = new MobiBookGenerator();
  
  public BookLoader loader;
  
  public MobiReader(Context context) {
    super(context);
  }
  
  public MobiReader(Context context, AttributeSet attrs) {
    super(context, attrs, 0);
  }
  
  @Override
  public final void release() {
    // The cancel runs even when no loader exists, because the early return comes after it.
    bookGenerator.cancel();
    
    if (loader == null) {
      return;
    }
    
    loader.listener = null;
    loader = null;
  }
  
  @Override
  public BookGenerator getBookGenerator() {
    return bookGenerator;
  }
  
  @Override
  public final void setGeneratorListener(GeneratorListener listener) {
    bookGenerator.listener = listener;
  }
  
  @Override
  public String getReaderTag() {
    return "MobiReader";
  }
  
  @Override
  public final void read(final ReadRequest request) {
    // Without a book, the host is reset and its loading flag is cleared, and the method returns.
    if (book == null) {
      if (host != null) {
        ((ReaderController) host).reset();
        ((ReaderController) host).setLoading(false);
      }
      return;
    }
    
    if (loader != null) {
      loader.listener = null;
      loader = null;
    }
    
    // The loader gets the book's getSha1 value, file path and cacheDir. One callback clears
    // loading, and the other generates content for this request.
    loader = new BookLoader(book.getSha1(), book.getFilepath(), cacheDir,
      () -> ((ReaderController) host).setLoading(false),
      (book, source) -> bookGenerator.generate(request, book, source));
    
    loader.start();
  }
}
