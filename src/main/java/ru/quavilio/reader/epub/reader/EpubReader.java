package ru.quavilio.reader.epub.reader;

import android.content.Context;
import android.util.AttributeSet;

import ru.quavilio.reader.book.base.generator.BookGenerator;
import ru.quavilio.reader.book.base.reader.ReaderView;

import unnamed.BookLoader;
import unnamed.EpubBookGenerator;
import unnamed.EpubParser;
import unnamed.GeneratorListener;
import unnamed.ReadRequest;
import unnamed.ReaderController;

public final class EpubReader extends ReaderView
{
  public static final int defaultFlags = 0;
  
  public final EpubBookGenerator bookGenerator = new EpubBookGenerator();
  
  public BookLoader loader;
  
  public EpubParser parser;
  
  public EpubReader(Context context) {
    super(context);
  }
  
  public EpubReader(Context context, AttributeSet attrs) {
    super(context, attrs, 0);
  }
  
  @Override
  public final void release() {
    // Cancelling comes first, so generation stops whatever the state of the loader and parser.
    bookGenerator.cancel();
    
    if (loader != null) {
      loader.listener = null;
      loader = null;
    }
    
    // The parser is cleared the same way as the loader: its listener is set to null, then the
    // reference is dropped.
    if (parser == null) {
      return;
    }
    
    parser.listener = null;
    parser = null;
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
    return "EpubReader";
  }
  
  @Override
  public final void read(final ReadRequest request) {
    if (book == null) {
      if (host != null) {
        ((ReaderController) host).reset();
        ((ReaderController) host).setLoading(false);
      }
      return;
    }
    
    // A new read replaces the running loader after clearing its listener.
    if (loader != null) {
      loader.listener = null;
      loader = null;
    }
    
    // The request is captured here, so generation uses the request of the read that started this
    // loader.
    loader = new BookLoader(book.getSha1(), book.getFilepath(), cacheDir,
      () -> ((ReaderController) host).setLoading(false),
      (book, source) -> bookGenerator.generate(request, book, source));
    
    loader.start();
  }
}
